/*
 * Holds one license record: the client's CNPJ or CPF, company name, license id, a validity date, a
 * MAC address, two server URLs and a flag about asking for a device name. Setters store values
 * without any checks.
 */
package br.newm.afvconsorcio.model;

public class LicenseModel {
    private String cnpj_cpf_cliente;
    /**
     * Kept as text; nothing here parses it, so its format is whatever the setter received.
     */
    private String data_validade;
    private int id_licenca;
    private String mac_address;
    private String razao_social;
    /**
     * Defaults to false until set.
     */
    private boolean solicita_nome_dispositivo;
    /**
     * Two URLs are stored, one for internet access and one local; this class never picks between
     * them.
     */
    private String url_internet;
    private String url_local;
    
	public String getCnpj_cpf_cliente() {
		return cnpj_cpf_cliente;
	}
	public String getData_validade() {
		return data_validade;
	}
	public int getId_licenca() {
		return id_licenca;
	}
	public String getMac_address() {
		return mac_address;
	}
	public String getRazao_social() {
		return razao_social;
	}
	public String getUrl_internet() {
		return url_internet;
	}
	public String getUrl_local() {
		return url_local;
	}
	public boolean isSolicita_nome_dispositivo() {
		return solicita_nome_dispositivo;
	}
	public void setCnpj_cpf_cliente(String cnpj_cpf_cliente) {
		this.cnpj_cpf_cliente = cnpj_cpf_cliente;
	}
	public void setData_validade(String data_validade) {
		this.data_validade = data_validade;
	}
	public void setId_licenca(int id_licenca) {
		this.id_licenca = id_licenca;
	}
	public void setMac_address(String mac_address) {
		this.mac_address = mac_address;
	}
	public void setRazao_social(String razao_social) {
		this.razao_social = razao_social;
	}
	public void setSolicita_nome_dispositivo(boolean solicita_nome_dispositivo) {
		this.solicita_nome_dispositivo = solicita_nome_dispositivo;
	}
	public void setUrl_internet(String url_internet) {
		this.url_internet = url_internet;
	}
	public void setUrl_local(String url_local) {
		this.url_local = url_local;
	}
}
