/*
 * Carries the search criteria between screens as a Parcelable. The protected constructor and
 * writeToParcel must read and write fields in the same order, and that order puts valor_minimo and
 * valor_maximo right after nome_bem, not in declaration order. The rest is plain getters and
 * setters. Numbers default to 0.0, the boolean to false and strings to null until they are set.
 */
package filter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Plan search built on the plan query screen and refined on the plan list: asset name, value
 * range (total or monthly, per tipo_valor), product type, brand, model, sale type, plan, group,
 * adjustment index and whether the plan has a reserve. Passed between the screens as "consulta".
 */
public class PlanQuery implements Parcelable {

    private String nome_bem;
    private String tipo_valor;
    private String tipo_produto;
    private String marca;
    private String modelo;
    private String tipo_venda;
    private String plano;
    private String grupo;
    private String reajuste;
    /**
     * Bounds of the value range; tipo_valor says which amount they bound. A query with no range
     * set has both bounds at 0.0.
     */
    private double valor_minimo;
    private double valor_maximo;
    private boolean reserva;

    public PlanQuery() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them: nome_bem, the two doubles, the
     * eight strings, then reserva as one byte. If one method changes, the other must change with
     * it, or every later field is read out of place.
     */
    protected PlanQuery(Parcel in) {
        nome_bem = in.readString();
        valor_minimo = in.readDouble();
        valor_maximo = in.readDouble();
        tipo_valor = in.readString();
        tipo_produto = in.readString();
        marca = in.readString();
        modelo = in.readString();
        tipo_venda = in.readString();
        plano = in.readString();
        grupo = in.readString();
        reajuste = in.readString();
        reserva = in.readByte() != 0;
    }

    /**
     * Null strings are written as null and come back as null. reserva travels as a byte: true
     * writes 1, false writes 0, and the constructor reads any non-zero byte as true.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nome_bem);
        dest.writeDouble(valor_minimo);
        dest.writeDouble(valor_maximo);
        dest.writeString(tipo_valor);
        dest.writeString(tipo_produto);
        dest.writeString(marca);
        dest.writeString(modelo);
        dest.writeString(tipo_venda);
        dest.writeString(plano);
        dest.writeString(grupo);
        dest.writeString(reajuste);
        dest.writeByte((byte) (reserva ? 1 : 0));
    }

    /**
     * No field holds a file descriptor, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this field by the name CREATOR when rebuilding the object from a Parcel, so it
     * must stay public static and keep that name. newArray only allocates an empty array of the
     * requested size.
     */
    public static final Creator<PlanQuery> CREATOR = new Creator<PlanQuery>() {
        @Override
        public PlanQuery createFromParcel(Parcel in) {
            return new PlanQuery(in);
        }

        @Override
        public PlanQuery[] newArray(int size) {
            return new PlanQuery[size];
        }
    };

    public String getNome_bem() {
        return nome_bem;
    }

    public void setNome_bem(String nome_bem) {
        this.nome_bem = nome_bem;
    }

    public double getValor_minimo() {
        return valor_minimo;
    }

    public void setValor_minimo(double valor_minimo) {
        this.valor_minimo = valor_minimo;
    }

    public double getValor_maximo() {
        return valor_maximo;
    }

    public void setValor_maximo(double valor_maximo) {
        this.valor_maximo = valor_maximo;
    }

    public String getTipo_valor() {
        return tipo_valor;
    }

    public void setTipo_valor(String tipo_valor) {
        this.tipo_valor = tipo_valor;
    }

    public String getTipo_produto() {
        return tipo_produto;
    }

    public void setTipo_produto(String tipo_produto) {
        this.tipo_produto = tipo_produto;
    }

    public String getMarca() {
        return marca;
    }

    public void setMarca(String marca) {
        this.marca = marca;
    }

    public String getModelo() {
        return modelo;
    }

    public void setModelo(String modelo) {
        this.modelo = modelo;
    }

    /**
     * tipo_venda and plano have no setters in this class, so they get values only when the object
     * is rebuilt from a Parcel; otherwise they stay null.
     */
    public String getTipo_venda() {
        return tipo_venda;
    }

    public String getPlano() {
        return plano;
    }

    public String getGrupo() {
        return grupo;
    }

    public void setGrupo(String grupo) {
        this.grupo = grupo;
    }

    public String getReajuste() {
        return reajuste;
    }

    public void setReajuste(String reajuste) {
        this.reajuste = reajuste;
    }

    public boolean getReserva() {
        return reserva;
    }

    public void setReserva(boolean reserva) {
        this.reserva = reserva;
    }
}
