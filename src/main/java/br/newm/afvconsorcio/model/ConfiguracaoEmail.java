/*
 * Plain holder for mail-server connection settings: host, port, a TLS flag, a login address with
 * its password, and one more address. Setters store values exactly as given with no validation, so
 * an unset port reads as 0, tls as false and each string as null.
 */
package br.newm.afvconsorcio.model;

public class ConfiguracaoEmail {
    private String host, senha_aut, email_aut, email_conf;
    private int port ;
    private boolean tls ;

    public String getEmail_aut() {
        return email_aut;
    }

    public String getEmail_conf() {
        return email_conf;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getSenha_aut() {
        return senha_aut;
    }

    public boolean isTls() {
        return tls;
    }

    public void setEmail_aut(String email_aut) {
        this.email_aut = email_aut;
    }

    public void setEmail_conf(String email_conf) {
        this.email_conf = email_conf;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setSenha_aut(String senha_aut) {
        this.senha_aut = senha_aut;
    }

    public void setTls(boolean tls) {
        this.tls = tls;
    }
}
