/*
 * Address data object with static lookups for address forms: getCidades searches active cities in
 * tb_cidade by typed text, getTiposEndereco reads address kinds from tb_tipo_endereco, and
 * getTiposLogradouro lists street-type names from a string-array resource. The two type lists put
 * a 'SELECIONE' placeholder ahead of the real entries. Database errors are only logged, and the
 * method returns whatever it had collected, possibly an empty list.
 */
package br.newm.afvconsorcio.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.AFVApplication;
import app.util.AppHelper;
import db.AppDatabase;

import java.util.ArrayList;
import java.util.Arrays;

public class Endereco {
    private final static String TAG = "EnderecoModel";

    private String logradouro;
    private String numero;
    private String complemento;
    private String bairro;
    private String cidade;
    private String uf;
    private String cep;
    /**
     * The address type is kept both as text here and as an id in id_tipo_endereco, and cidade
     * likewise beside id_cidade; nothing in this class keeps each pair in step.
     */
    private String tipo_logradouro;
    private String tipo_endereco;
    private int id_tipo_endereco;
    private int id_cidade;
    private int id_endereco;

    /**
     * Returns at most autocomplete_limit cities whose 'name - UF' text matches, shortest names
     * first and then alphabetical. Null or empty text returns an empty list without touching the
     * database.
     */
    public static ArrayList<City> getCidades(CharSequence text) {
        ArrayList<City> cidades = new ArrayList<>();

        if (text != null && text.length() > 0) {
            SQLiteDatabase db = AppDatabase.getDatabase();

            try {
                // AppHelper.toAccentInsensitiveRegex turns the text into the GLOB pattern, so
                // accent and case handling rests on that pattern, since GLOB itself is
                // case-sensitive in SQLite. The alias nome_uf is usable in WHERE because SQLite
                // allows it. Example: a limit resource of 10 and 25 matches returns the 10
                // shortest names.
                Cursor cursor = db.rawQuery("SELECT id_cidade, nome, uf, nome || ' - ' || uf as nome_uf " +
                        "FROM tb_cidade WHERE ativo = 1 AND nome_uf GLOB ? ORDER BY length(nome), nome LIMIT ?", new String[]{AppHelper.toAccentInsensitiveRegex(text.toString()), String.valueOf(AFVApplication.getContext().getResources().getInteger(R.integer.autocomplete_limit))});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            // Only id, name and UF are copied; the combined 'nome - uf' column
                            // serves only for matching.
                            City city = new City();

                            int id_cidade = cursor.getInt(cursor.getColumnIndex("id_cidade"));
                            String nome = cursor.getString(cursor.getColumnIndex("nome"));
                            String uf = cursor.getString(cursor.getColumnIndex("uf"));

                            city.setId_cidade(id_cidade);
                            city.setNome(nome);
                            city.setUf(uf);

                            cidades.add(city);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }

            } catch (Exception e) {
                // An exception mid-loop leaves in the list the cities added before the failure.
                Log.e(TAG, "failed to get", e);
            }
        }

        return cidades;
    }

    /**
     * Same as passing null: no filter, so every address type is returned.
     */
    public static ArrayList<TipoEndereco> getTiposEndereco() {
        return getTiposEndereco(null);
    }

    /**
     * Only the exact string 'juridica' limits the rows to tipo_comercial = 1; null or any other
     * value returns all types, ordered by id_tipo_endereco.
     */
    public static ArrayList<TipoEndereco> getTiposEndereco(String tipoPessoa) {
        SQLiteDatabase database = AppDatabase.getDatabase();
        ArrayList<TipoEndereco> enderecos = new ArrayList<>();

        try {
        	String whereClause = null;

            if ("juridica".equals(tipoPessoa)) {
                whereClause = "tipo_comercial = 1";
            }

            Cursor cursor = database.query("tb_tipo_endereco", new String[]{"id_tipo_endereco", "nome", "tipo_comercial"}, whereClause, null, null, null, "id_tipo_endereco");

            if (cursor != null) {
            	// Added before any rows are read, so the placeholder is first even when the table
            	// is empty; it is added only when a cursor came back.
            	enderecos.add(new TipoEndereco.SelecioneTipoEndereco());
                if (cursor.moveToFirst()) {
                    do {
                        TipoEndereco tipo = new TipoEndereco();
                        tipo.setNome(cursor.getString(cursor.getColumnIndex("nome")));
                        tipo.setId(cursor.getInt(cursor.getColumnIndex("id_tipo_endereco")));
                        
                        // The stored integer becomes a boolean: 1 gives true, and any other value,
                        // including 0, gives false.
                        tipo.setTipo_comercial(cursor.getInt(cursor.getColumnIndex("tipo_comercial")) == 1);

                        enderecos.add(tipo);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to get", e);
        }

        return enderecos;
    }

    /**
     * Builds a new list on each call: 'SELECIONE' at index 0, then the tipo_logradouro_array
     * entries in resource order, so a three-item array gives a four-item list.
     */
    public static ArrayList<String> getTiposLogradouro() {
        ArrayList<String> tipos_logragouros = new ArrayList<>();

        tipos_logragouros.add("SELECIONE");
        tipos_logragouros.addAll(Arrays.asList(AFVApplication.getContext().getResources().getStringArray(R.array.tipo_logradouro_array)));

        return tipos_logragouros;
    }

    public String getBairro() {
        return bairro;
    }

    public String getCep() {
        return cep;
    }

    public String getCidade() {
        return cidade;
    }

    public String getComplemento() {
        return complemento;
    }

    public int getId_cidade() {
        return id_cidade;
    }

    public int getId_endereco() {
        return id_endereco;
    }

    public int getId_tipo_endereco() {
        return id_tipo_endereco;
    }

    public String getLogradouro() {
        return logradouro;
    }

    public String getNumero() {
        return numero;
    }

    public String getTipo_endereco() {
        return tipo_endereco;
    }

    public String getTipo_logradouro() {
        return tipo_logradouro;
    }

    public String getUf() {
        return uf;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    public void setCidade(String cidade) {
        this.cidade = cidade;
    }

    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }

    public void setId_cidade(int id_cidade) {
        this.id_cidade = id_cidade;
    }

    public void setId_endereco(int id_endereco) {
        this.id_endereco = id_endereco;
    }

    public void setId_tipo_endereco(int id_tipo_endereco) {
        this.id_tipo_endereco = id_tipo_endereco;
    }

    public void setLogradouro(String logradouro) {
        this.logradouro = logradouro;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public void setTipo_endereco(String tipo_endereco) {
        this.tipo_endereco = tipo_endereco;
    }

    public void setTipo_logradouro(String tipo_logradouro) {
        this.tipo_logradouro = tipo_logradouro;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }
}
