/*
 * Bundles one Cliente, a date string and a list of PedidoModel orders, and declares itself
 * Parcelable. The list and the client start as fresh objects, so addPedido works straight away;
 * setPedidos makes this object hold the caller's own list reference.
 */
package br.newm.afvconsorcio.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PedidosCliente implements Parcelable{

    // variables
    private ArrayList<PedidoModel> pedidos = new ArrayList<>() ;
    private Cliente cliente = new Cliente() ;
    private String data_pedidos;

    public void addPedido(PedidoModel pedido){
        pedidos.add(pedido) ;
    }

    public Cliente getCliente() {
        return cliente;
    }

    public String getData_pedidos() {
        return data_pedidos;
    }

    public ArrayList<PedidoModel> getPedidos() {
        return pedidos;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public void setData_pedidos(String data_pedidos) {
        this.data_pedidos = data_pedidos;
    }

    public void setPedidos(ArrayList<PedidoModel> pedidos) {
        this.pedidos = pedidos;
    }

    /**
     * Returning 0 means the parcel holds no file descriptors.
     */
    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
    }
}
