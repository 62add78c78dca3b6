/*
 * Describes one document attached to a contract: the file content as a base64 string, its hash,
 * file name, size, a status and a comment, plus contract and idPedidoDocs ids. Status is a free
 * String; the five constants at the top are the values StatusDesc knows, and it maps each one to
 * the label text for that status.
 */
package br.newm.afvconsorcio.model;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class DocumentoAnexo {

    /**
     * These exact lowercase strings are the keys of StatusDesc, so a status set to any other text,
     * or differing only in case, has no label there.
     */
    public static final String Anexar = "anexar",
            Anexado = "anexado", Enviado = "enviado",
            Reprovado = "reprovado", Aprovado = "aprovado";

    /**
     * Built as a LinkedHashMap by double-brace initialisation, so iterating it gives the five
     * statuses in the order put below, from Anexar to Aprovado, even though the declared type is
     * HashMap.
     */
    public static final HashMap<String, String> StatusDesc = new LinkedHashMap<String, String>(){{
        put(Anexar, "Anexar arquivo") ;
        put(Anexado, "Arquivo anexado") ;
        put(Enviado, "Doc já enviado") ;
        put(Reprovado, "Reprovado") ;
        put(Aprovado, "Aprovado") ;
    }} ;

    private String nomeDocumento ;
    private String arquivobase64;
    private String hash;
    private String nomeArquivo;
    /**
     * Size is kept as text, not a number, so its format and unit are whatever the setter was
     * given.
     */
    private String size;
    private String status;
    private String comentario;

    private int idContrato;
    private int idPedidoDocs;

    public String getArquivobase64() {
        return arquivobase64;
    }

    public String getComentario() {
        return comentario;
    }

    public String getHash() {
        return hash;
    }

    public int getIdContrato() {
        return idContrato;
    }

    public int getIdPedidoDocs() {
        return idPedidoDocs;
    }

    public String getNomeArquivo() {
        return nomeArquivo;
    }

    public String getNomeDocumento() {
        return nomeDocumento;
    }

    public String getSize() {
        return size;
    }

    public String getStatus() {
        return status;
    }

    public void setArquivobase64(String arquivobase64) {
        this.arquivobase64 = arquivobase64;
    }

    public void setComentario(String comentario) {
        this.comentario = comentario;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setIdContrato(int idContrato) {
        this.idContrato = idContrato;
    }

    public void setIdPedidoDocs(int idPedidoDocs) {
        this.idPedidoDocs = idPedidoDocs;
    }

    public void setNomeArquivo(String nomeArquivo) {
        this.nomeArquivo = nomeArquivo;
    }

    public void setNomeDocumento(String nomeDocumento) {
        this.nomeDocumento = nomeDocumento;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
