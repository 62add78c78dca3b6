/*
 * Builds sale-plan objects from local SQLite tables, using either tb_venda joined with the
 * product, plan and sale-type tables or an order row in tb_pedido. Each plan carries its available
 * terms as Installment entries. The two loading constructors read one row, then call addPrazos to
 * add every term of the same plan, sale type and product. getPlanos instead scans many tb_venda
 * rows, groups them by that same triple, and adds one Installment per distinct term. writeToParcel
 * writes the plan's scalar fields into a Parcel in a fixed order.
 */
package br.newm.afvconsorcio.model;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import br.newm.afvconsorcio.app.AFVApplication;
import db.AppDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class PlanModel implements Parcelable {
    /**
     * One selectable term of a plan. getId exposes the hash as its identifier, and toString gives
     * its label, e.g. prazo 60 gives "60 meses".
     */
    public static class Installment implements IdentificavelTexto {

        private int assembleia;
        private String codigo_grupo;
        private String hash;
        private String permite_reserva;
        private int prazo;
        private double taxa_adm;
        private double valor;

        public int getAssembleia() {
            return assembleia;
        }

        public String getCodigo_grupo() {
            return codigo_grupo;
        }

        public String getHash() {
            return hash;
        }

        /**
         * Returns the same value as getHash, so the _hash_ of the tb_venda row identifies the
         * entry.
         */
        @Override
        public String getId() {
            return hash;
        }

        public String getPermite_reserva() {
            return permite_reserva;
        }

        public int getPrazo() {
            return prazo;
        }

        /**
         * Boxes the primitive field, so this never returns null; an unset value reads as 0.0.
         */
        public Double getTaxa_adm() {
            return taxa_adm;
        }

        public double getValor() {
            return valor;
        }

        public void setAssembleia(int assembleia) {
            this.assembleia = assembleia;
        }

        public void setCodigo_grupo(String codigo_grupo) {
            this.codigo_grupo = codigo_grupo;
        }

        public void setHash(String hash) {
            this.hash = hash;
        }

        public void setPermite_reserva(String permite_reserva) {
            this.permite_reserva = permite_reserva;
        }

        public void setPrazo(int prazo) {
            this.prazo = prazo;
        }

        public void setTaxa_adm(double taxa_adm) {
            this.taxa_adm = taxa_adm;
        }

        public void setValor(double valor) {
            this.valor = valor;
        }

        @Override
        public String toString() {
            return getPrazo() + " meses";
        }
    }

    private static final String TAG = "AFV-PlanoModel";
    private String codigo;
    private String descricao;
    private String detalhes;
    private int id_plano;
    private int id_tipo_produto;
    private int id_tipo_venda;
    private String nome;
    /**
     * Filled by addPrazos or by getPlanos; each entry is one term of this plan.
     */
    private ArrayList<Installment> prazos = new ArrayList<>();
    private int prazo;
    /**
     * A primitive field, so plans loaded without seguro_vida keep 0.0.
     */
    private double seguro;
    private String url_img;
    private double valor_parcela;

    private double valor_total;

    /**
     * Empty constructor used by getPlanos, which then fills the fields through setters.
     */
    PlanModel() {
    }

    /**
     * Loads the plan stored on an order. If no row matches idPedido, every field keeps its default
     * and prazos stays empty. seguro, url_img and id_tipo_produto are not read here.
     */
    PlanModel(int idPedido) {
        SQLiteDatabase db = AppDatabase.getDatabase();
        Cursor c = db.rawQuery(" SELECT _hash_, id_plano, id_tipo_venda, id_produto, codigo_produto, plano, tipo_venda, produto, valor_total, valor_parcela, prazo FROM tb_pedido WHERE id_pedido = ?", new String[]{String.valueOf(idPedido)});
        if (c != null) {
            if (c.moveToFirst()) {
                setId_plano(c.getInt(c.getColumnIndex("id_plano")));
                setId_tipo_venda(c.getInt(c.getColumnIndex("id_tipo_venda")));
                setCodigo(c.getString(c.getColumnIndex("codigo_produto")));
                setNome(c.getString(c.getColumnIndex("produto")));
                setValor_parcela(c.getDouble(c.getColumnIndex("valor_parcela")));
                setValor_total(c.getDouble(c.getColumnIndex("valor_total")));
                // The order query has no description column, so an empty string is used.
                setDescricao("");
                setPrazo(c.getInt(c.getColumnIndex("prazo")));
                // Example: plano "X" and tipo_venda "Y" give detalhes "X - Y".
                setDetalhes(c.getString(c.getColumnIndex("plano")) + " - " + c.getString(c.getColumnIndex("tipo_venda")));
                // Reloads every tb_venda term of the order's offer, not the terms stored on the order.
                addPrazos(getId_plano(), getId_tipo_venda(), c.getInt(c.getColumnIndex("id_produto")));
            }
            c.close();
        }
    }

    /**
     * Loads the plan of one tb_venda row found by its _hash_. The LEFT JOINs keep the row even
     * when the product, plan or sale type is missing, in which case those columns read as null or
     * 0. If the hash matches no row, every field keeps its default.
     */
    public PlanModel(String hash) {
        SQLiteDatabase db = AppDatabase.getDatabase();
        Cursor c = db.rawQuery(" SELECT v.id_plano, v.id_tipo_venda, v.id_plano, v.id_produto, p.codigo, pl.codigo||' - '||pl.nome as plano,  tv.codigo||' - '||tv.nome as tipo_venda, imagem, p.nome as nome_produto, p.valor as valor_total, v.valor as valor_parcela, prazo, descricao, seguro_vida, p.id_tipo_produto  FROM tb_venda v LEFT JOIN tb_produto p USING (id_produto) LEFT JOIN tb_plano pl USING (id_plano) LEFT JOIN tb_tipo_venda tv USING (id_tipo_venda) WHERE _hash_ = ?", new String[]{hash});
        if (c != null) {
            if (c.moveToFirst()) {
                setId_plano(c.getInt(c.getColumnIndex("id_plano")));
                setId_tipo_venda(c.getInt(c.getColumnIndex("id_tipo_venda")));
                setCodigo(c.getString(c.getColumnIndex("codigo")));
                setNome(c.getString(c.getColumnIndex("nome_produto")));
                setValor_parcela(c.getDouble(c.getColumnIndex("valor_parcela")));
                setValor_total(c.getDouble(c.getColumnIndex("valor_total")));
                setDescricao(c.getString(c.getColumnIndex("descricao")));
                setPrazo(c.getInt(c.getColumnIndex("prazo")));
                // For plans built this way, url_img is always the empty string.
                setUrl_img("");
                // Joins the plan and sale-type labels with a newline, unlike the " - " and " | "
                // separators used by the other loaders.
                setDetalhes(c.getString(c.getColumnIndex("plano")) + "\n" + c.getString(c.getColumnIndex("tipo_venda")));
                setSeguro(c.getDouble(c.getColumnIndex("seguro_vida")));
                setId_tipo_produto(c.getInt(c.getColumnIndex("id_tipo_produto")));
                addPrazos(getId_plano(), getId_tipo_venda(), c.getInt(c.getColumnIndex("id_produto")));
            }
            c.close();
        }
    }

    /**
     * Appends without checking whether the term is already present.
     */
    private void addPrazo(Installment p) {
        prazos.add(p);
    }

    /**
     * Appends every tb_venda row of the offer (plan, sale type and product) to prazos. Calling it
     * twice duplicates the entries.
     * The rows have no ORDER BY, so their order is whatever SQLite returns.
     */
    private void addPrazos(int id_plano, int id_tipo_venda, int id_produto) {
        SQLiteDatabase db = AppDatabase.getDatabase();
        Cursor c = db.rawQuery("SELECT _hash_, prazo, valor, taxa_adm, cd_grupo FROM tb_venda WHERE id_plano = ? AND id_tipo_venda = ? AND id_produto = ?",
                new String[]{String.valueOf(id_plano), String.valueOf(id_tipo_venda), String.valueOf(id_produto)});
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    Installment p = new Installment();
                    p.setHash(c.getString(c.getColumnIndex("_hash_")));
                    p.setPrazo(c.getInt(c.getColumnIndex("prazo")));
                    p.setValor(c.getDouble(c.getColumnIndex("valor")));
                    p.setTaxa_adm(c.getDouble(c.getColumnIndex("taxa_adm")));
                    p.setCodigo_grupo(c.getString(c.getColumnIndex("cd_grupo")));
                    addPrazo(p);
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    /**
     * Returns one PlanModel per distinct (id_plano, id_tipo_venda, id_produto) among the selected
     * tb_venda rows, in the order each is first seen. filter is inserted as written right after
     * the joins, so it must be null, empty or a complete clause such as a WHERE, and params binds
     * its placeholders.
     */
    public static ArrayList<PlanModel> getPlanos(String filter, String[] params) {
        SharedPreferences prefs = AFVApplication.getPreferences();
        SQLiteDatabase db = AppDatabase.getDatabase();

        String storedCode = prefs.getString("74aaea3b97c7cebe2a27762d100f6aec", "");
        Boolean storedFlag = prefs.getBoolean("1d5e0de268ca5504d17ccedcd2d4543f", false);

        // A stored value that is not an integer throws NumberFormatException to the caller,
        // because this line is outside the try.
        int code = Integer.parseInt(storedCode);

        // LinkedHashMap keeps keys in the order they are first met, which follows the query's
        // ORDER BY.
        LinkedHashMap<String, PlanModel> itemProdutos = new LinkedHashMap<>();
        try {
            // Rows with the same key share valor_total, nome_produto and plano, so "prazo desc"
            // makes the longest term the first row seen for each key.
            Cursor c = db.rawQuery(" SELECT id_plano, plan.codigo||' - '||plan.nome as plano, id_tipo_venda,  tv.codigo||' - '||tv.nome as tipo_venda, _hash_, imagem, p.id_produto, p.codigo, p.nome as nome_produto, p.valor as valor_total, v.valor as valor_parcela, prazo, v.cd_grupo FROM tb_venda v LEFT JOIN tb_produto p USING (id_produto) LEFT JOIN tb_plano plan USING (id_plano) LEFT JOIN tb_tipo_venda tv USING (id_tipo_venda) " + (filter == null ? "" : filter) + " ORDER BY valor_total, nome_produto, plano, prazo desc", params);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        // Example: id_plano 3, id_tipo_venda 1 and id_produto 42 give the key
                        // "3,1,42".
                        String item_key = c.getInt(c.getColumnIndex("id_plano")) + "," + c.getInt(c.getColumnIndex("id_tipo_venda")) + "," + c.getInt(c.getColumnIndex("id_produto"));

                        PlanModel p;
                        if (!itemProdutos.containsKey(item_key)) {
                            p = new PlanModel();
                            p.setId_plano(c.getInt(c.getColumnIndex("id_plano")));
                            p.setId_tipo_venda(c.getInt(c.getColumnIndex("id_tipo_venda")));
                            p.setCodigo(c.getString(c.getColumnIndex("codigo")));
                            p.setNome(c.getString(c.getColumnIndex("nome_produto")));
                            // Taken from the first row of the key, so prazo and valor_parcela are
                            // those of its longest term.
                            p.setPrazo(c.getInt(c.getColumnIndex("prazo")));
                            p.setValor_parcela(c.getDouble(c.getColumnIndex("valor_parcela")));
                            p.setValor_total(c.getDouble(c.getColumnIndex("valor_total")));
                            p.setUrl_img(c.getString(c.getColumnIndex("imagem")));

                            p.setDetalhes(c.getString(c.getColumnIndex("plano")) + " | " + c.getString(c.getColumnIndex("tipo_venda")));

                            // Skipped only when every condition below holds and the stored flag is set
                            boolean mustAdd = true;
                            // Example: code 61200, cd_grupo "001100", valor_total 50000 and the
                            // flag set leave the plan out. Code 61151 or 61998, cd_grupo "004400",
                            // or a total of 29999.99 keeps it in. Both value bounds are inclusive.
                            if(code >= 61000 && code <= 61999 && code != 61151 && code != 61998){
                                if(!c.getString(c.getColumnIndex("cd_grupo")).equals("004400")){
                                    if(p.getValor_total() >= 30000 && p.getValor_total()  <= 70000){ //Se tiver entre 30k e 70k
                                        if(storedFlag){
                                            mustAdd = false;
                                        }else{
                                            mustAdd = true;
                                        }
                                    }
                                }
                            }


                            // An excluded plan is never stored, so a later row with the same key
                            // builds and tests a fresh PlanModel. Terms added to the discarded
                            // object are lost with it.
                            if(mustAdd){
                                itemProdutos.put(item_key, p);
                            }

                        } else {
                            p = itemProdutos.get(item_key);
                        }

                        // Scans the plan's terms one by one. Only the first row seen for each
                        // prazo value becomes an Installment; later rows with the same prazo are
                        // ignored.
                        boolean contains_prazo = false;
                        Iterator iterator = p.getPrazos().iterator();

                        while(iterator.hasNext()) {
                            PlanModel.Installment opt = (PlanModel.Installment)iterator.next();
                            if (opt.getPrazo() == c.getInt(c.getColumnIndex("prazo"))) {
                                contains_prazo = true;
                                break;
                            }
                        }

                        if (!contains_prazo) {
                            PlanModel.Installment prazo = new PlanModel.Installment();
                            prazo.setHash(c.getString(c.getColumnIndex("_hash_")));
                            prazo.setPrazo(c.getInt(c.getColumnIndex("prazo")));
                            // Only hash, prazo and valor are set here, so taxa_adm stays 0 and
                            // codigo_grupo stays null, unlike entries built by addPrazos.
                            prazo.setValor(c.getDouble(c.getColumnIndex("valor_parcela")));
                            p.addPrazo(prazo);
                        }
                    } while (c.moveToNext());
                }
                c.close();
            }
        } catch (Exception ex) {
            // Any exception stops the scan, but plans grouped before it are still returned.
            Log.e("AFV-PlanoModel", "failed to get", ex);
        }
        // Copies the map values into a new list, so the returned list does not track later changes
        // to the map.
        return new ArrayList<>(itemProdutos.values());
    }

    /**
     * Private, so only the loaders in this class set detalhes.
     */
    private void setDetalhes(String detalhes) {
        this.detalhes = detalhes;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }

    public String getDetalhes() {
        return detalhes;
    }

    public int getId_plano() {
        return id_plano;
    }

    public int getId_tipo_produto() {
        return id_tipo_produto;
    }

    public int getId_tipo_venda() {
        return id_tipo_venda;
    }

    public String getNome() {
        return nome;
    }

    public int getPrazo() {
        return prazo;
    }

    public ArrayList<Installment> getPrazos() {
        return prazos;
    }

    public Double getSeguro() {
        return seguro;
    }

    public String getUrl_img() {
        return url_img;
    }

    public double getValor_parcela() {
        return valor_parcela;
    }

    public double getValor_total() {
        return valor_total;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setId_plano(int id_plano) {
        this.id_plano = id_plano;
    }

    public void setId_tipo_produto(int id_tipo_produto) {
        this.id_tipo_produto = id_tipo_produto;
    }

    public void setId_tipo_venda(int id_tipo_venda) {
        this.id_tipo_venda = id_tipo_venda;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setPrazo(int prazo) {
        this.prazo = prazo;
    }

    /**
     * Unboxes into the primitive field, so passing null throws NullPointerException.
     */
    public void setSeguro(Double seguro) {
        this.seguro = seguro;
    }

    public void setUrl_img(String url_img) {
        this.url_img = url_img;
    }

    public void setValor_parcela(double valor_parcela) {
        this.valor_parcela = valor_parcela;
    }

    public void setValor_total(double valor_total) {
        this.valor_total = valor_total;
    }

    /**
     * Writes the scalar fields in a fixed order that any reader must follow exactly. prazos and
     * id_tipo_produto are not written, so they are lost when a plan passes through a Parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id_plano);
        dest.writeInt(id_tipo_venda);
        dest.writeString(codigo);
        dest.writeString(nome);
        dest.writeDouble(valor_total);
        dest.writeDouble(valor_parcela);
        dest.writeString(descricao);
        dest.writeString(url_img);
        dest.writeInt(prazo);
        dest.writeDouble(seguro);
        dest.writeString(detalhes);
    }
}
