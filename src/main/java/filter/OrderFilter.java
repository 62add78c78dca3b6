/*
 * Mutable holder with no logic: the popup writes both fields through setters and the list reads
 * them back, and either stays null until it is set.
 */
package filter;

/**
 * Filter chosen in the order list's popup: sale status label ("Selecione" when none) and client
 * name.
 */
public class OrderFilter {

    private String status_venda;
    private String nome;

    public String getStatus_venda() {
        return status_venda;
    }

    public void setStatus_venda(String status_venda) {
        this.status_venda = status_venda;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }
}
