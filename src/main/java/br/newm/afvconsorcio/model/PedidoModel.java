/*
 * A consortium sales order kept in a local SQLite database, with its signature images stored as
 * PNG files. Static helpers fill picker lists of product types, brands, models and groups through
 * one shared query routine, list the current user's orders grouped by day, and prune orphaned
 * signature files. An instance is filled from a tb_pedido row by id, takes its sale data from the
 * tb_venda row matching its hash (loadHash), and is written back by inserir, which updates or
 * inserts inside a transaction. The current user id read from shared preferences decides which
 * orders are listed, which user is stamped on a saved order, and which partner signature file is
 * used.
 */
package br.newm.afvconsorcio.model;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import br.newm.afvconsorcio.app.AFVApplication;
import db.AppDatabase;
import org.apache.commons.io.FileUtils;
import app.util.AppHelper;
import app.util.BackupUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Fields mirror tb_pedido columns; status starts as "Pendente" and only ever takes a value found
 * in enum_status.
 */
public class PedidoModel implements Parcelable {
	public static final String StatusCancelado = "Cancelado";
	private static final String TAG = "AFV-PedidoModel";

	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat sf_us = new SimpleDateFormat("yyyy-MM-dd");
	private boolean permite_reserva;
	private boolean documento_lido;
	private boolean reemissao_boleto;

	private int id_pedido;
	private int id_contrato;
	private int id_tipo_documento;
	private int codigo_comissionado;
	private String nome_cliente;
	private String cliente_doc;
	private String email;
	private String telefone;
	/**
	 * init gives every instance an empty Cliente; inserir writes the client columns only when this
	 * holds a client id above 0.
	 */
	private Cliente cliente;
	private String data_criacao;
	private int id_forma_contato;
	private String forma_contato;
	private int id_comprovante_renda;
	private String comprovante_renda;
	private String informacoes_adicionais;
	private String status_doc;
	private int id_tipo_produto;
	private int id_produto;
	private String codigo_ponto_venda;
	private String codigo_produto;
	private String nome_produto;
	private String marca;
	private String nome_plano;

	// DADOS DA VENDA
	private int id_reserva;
	private int id_plano;
	private int id_taxa_plano;
	private int id_tipo_venda;
	private String tipo_venda;
	private int id_grupo;
	private String st_grupo;
	private int participantes;
	private int prazo;
	private Double valor_parcela;
	private Double valor_total;
	private String codigo_plano;

	private PlanModel plano;
	private String msg_erro;

	/**
	 * Key of the tb_venda row the order was sold from; null means no sale is chosen, and inserir
	 * then writes null to every sale column.
	 */
	private String hash;
	private String status = "Pendente";
	/**
	 * The only values setStatus and mudarStatus accept; the match is exact and case-sensitive.
	 */
	private String[] enum_status = { "Pendente", "Finalizado", "Enviado",
			"Aguardando segunda cota", "Aguardando boleto", "Cancelado" };

	public static final String StatusDocEnviado = "Enviado";
	public static final String StatusDocReprovado = "Reprovado";
	public static final String StatusDocAprovado = "Aprovado";

	public static final String DocStatusPendente = "pendente";
	public static final String DocStatusAprovado = "aprovado";
	public static final String DocStatusReprovado = "reprovado";
	public static final String DocStatusAguardandoAprovacao = "aguardando aprovação";

	public static final String StatusPendente = "Pendente";
	public static final String AguardandoAprovacao = "Aguardando Aprovação";
	public static final String StatusFinalizado = "Finalizado";
	public static final String StatusEnviado = "Enviado";
	public static final String StatusAguardandoSegundaCota = "Aguardando segunda cota";
	public static final String StatusAguardandoBoleto = "Aguardando boleto";

	/**
	 * Rebuilds the set of allowed file names from every order row of every user, then deletes each
	 * other file in the signatures folder, so with no orders stored the whole folder is emptied.
	 */
	public static void deletarAssinaturas() {
		SQLiteDatabase _db = AppDatabase.getDatabase();
		ArrayList<String> nomesValidos = new ArrayList<>();
		String[] fields = new String[] { "id_pedido", "id_usuario" };
		Cursor _list = _db.query("tb_pedido", fields, null, null, null, null,
				null);
		// poe os arquivos existentes em uma lista e deleta o q tiver sobrando
		if (_list != null && _list.moveToFirst()) {
			do {
				// The id column is read as text, so order 42 with user 7 yields "42.png" and
				// "42_7.png".
				String nomeAssinAdministrador = _list.getString(0) + ".png";
				// Each order keeps two signature files: "<id_pedido>.png" and
				// "<id_pedido>_<id_usuario>.png", using the user id stored in the order row (0 if
				// unset).
				nomesValidos.add(nomeAssinAdministrador);
				String nomeAssinParceiro = _list.getString(0) + "_" + _list.getInt(1) + ".png";
				nomesValidos.add(nomeAssinParceiro);
			} while (_list.moveToNext());
		}
		if (_list != null)
			_list.close();
		// Any file in the signatures folder whose name is not in the list built above is deleted,
		// so a partner signature saved under a user id other than its order's is removed too.
		File dir = new File(AppHelper.getDirectory("assinaturas"));
		if (dir.exists()) {
			File[] arquivos = dir.listFiles();
			String nomeAssinatura;
			for (File arquivo : arquivos) {
				nomeAssinatura = arquivo.getName();
				if (!nomesValidos.contains(nomeAssinatura)) {
					try {
						// A failed delete is only printed; the loop carries on with the remaining
						// files.
						FileUtils.forceDelete(arquivo);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@SuppressWarnings("WeakerAccess")
	public static ArrayList<OpcaoBase> getGrupos(
			String id_tipo_produto, String id_marca, String id_produto,
			boolean reserva, String indice, String tipoValor, double valor_min,
			double valor_max) {
		String comReserva;
		String clausula = "";
		// String.valueOf turns a null type into the text "null", so id_tipo_produto is never null
		// below.
		id_tipo_produto = String.valueOf(id_tipo_produto);
		comReserva = reserva ? "S" : "N";
		String coluna = "v.valor";
		ArrayList<String> args = new ArrayList<>();
		SharedPreferences prefs = AFVApplication.getPreferences();

		// With "valor_total" (the asset value) the value bounds apply to the product value p.valor;
		// any other value filters on the installment value v.valor.
		if (tipoValor.equals("valor_total")) {
			coluna = "p.valor";
		}
		// Each of these two preference flags, when true, removes one fixed group id from the
		// results.
		if(prefs.getBoolean("8b8448ef2e0978b03034a4ab348f9462", false))
			clausula += " AND NOT (id_grupo = 10150) ";
		if(prefs.getBoolean("bc43826d05c2dfbdcbe874a1304a1143", false))
			clausula += " AND NOT (id_grupo = 10165) ";

		// alguns tipos de produto filtram a venda e consultam outro tipo
		if (!StringUtils.isEmpty(id_tipo_produto)) {
			// Some codes select a slice of another product type: "1004" keeps sale type 10 with
			// plan 1035 and then queries type 101, while "101" excludes exactly that pair, so the
			// two never share rows; "1001" and "104" split type 104 the same way on sale types 48,
			// 49, 89 and 90, and "1002"/"1003" keep brand 16 of types 101/102.
			switch (id_tipo_produto) {
				case "101":
					clausula += " AND (id_tipo_venda != 10 OR id_plano != 1035) ";
					break;
				case "1004":
					clausula += " AND id_tipo_venda = 10 AND id_plano = 1035";
					id_tipo_produto = "101";
					break;
				case "1001":
					clausula += " AND (id_tipo_venda = 48 OR id_tipo_venda = 49 OR id_tipo_venda = 89 OR id_tipo_venda = 90) ";
					id_tipo_produto = "104";
					break;
				case "1002":
					clausula += " AND id_marca = 16 ";
					id_tipo_produto = "101";
					break;
				case "1003":
					clausula += " AND id_marca = 16 ";
					id_tipo_produto = "102";
					break;
				case "104":
					clausula += " AND id_tipo_venda != 48 AND id_tipo_venda != 49 AND id_tipo_venda != 89 AND id_tipo_venda != 90";
					break;

			}
		}
		// Added after the switch so the remapped type, e.g. "101" for "1004", binds to the first
		// placeholder.
		args.add(id_tipo_produto);
		args.add(comReserva);

		if (!StringUtils.isEmpty(id_marca)) {
			clausula += " AND id_marca = ? ";
			args.add(id_marca);
		}

		if (!StringUtils.isEmpty(id_produto)) {
			clausula += " AND id_produto = ? ";
			args.add(id_produto);
		}

		// Uses the remapped type, so types 106 and 107 skip the index filter. INCC keeps product
		// codes starting with IM, IPCA keeps six other prefixes, and FABRICANTE excludes all
		// seven; any other index adds no filter.
		if (!StringUtils.isEmpty(indice) && (!id_tipo_produto.equals("106") && !id_tipo_produto.equals("107")))
			switch (indice) {
				case "INCC":
					clausula += " AND p.codigo LIKE 'IM%' "
							+ "  AND p.codigo NOT LIKE 'ME%' "
							+ " AND p.codigo NOT LIKE 'AU%' AND p.codigo NOT LIKE 'EP%'";
					break;
				case "IPCA":
					clausula += " AND (p.codigo LIKE 'CR%' OR p.codigo LIKE 'ME%' OR p.codigo like 'AU%' OR p.codigo like 'EP%' OR p.codigo like 'PH%' OR p.codigo LIKE 'SE%' )";
					break;
				case "FABRICANTE":
					clausula += " AND p.codigo NOT LIKE 'IM%'"
							+ " AND p.codigo NOT LIKE 'CR%' " + "  AND p.codigo NOT LIKE 'ME%' "
							+ " AND p.codigo NOT LIKE 'AU%' AND p.codigo NOT LIKE 'EP%' "
							+ " AND p.codigo NOT LIKE 'PH%' AND p.codigo NOT LIKE 'SE%' ";
					break;
			}
		// The bounds are concatenated as numbers, not bound; a bound of 0 or less adds nothing.
		// With tipoValor "valor_total" and valor_min 50000 this appends " AND p.valor >=
		// 50000.0".
		clausula += valor_min > 0 ? " AND " + coluna + " >=  " + valor_min : "";
		// The lower bound sits inside clausula and the upper bound is appended after it, so both
		// restrict the subquery that picks group ids from active sales of active products.
		String subquery = " id_grupo IN (SELECT DISTINCT id_grupo FROM tb_venda v JOIN tb_produto p USING (id_produto) WHERE  id_tipo_produto = ? AND v.ativo=1 AND p.ativo=1 AND permite_reserva = ? "
				+ clausula
				+ (valor_max > 0 ? " AND " + coluna + " <=  " + valor_max : "")
				+ " )";
		subquery += " AND id_tipo_produto = ? ";
        args.add(id_tipo_produto);

		// Grouped by id_grupo so MAX(assembleia) is taken per group: a group with highest assembly
		// 45 shows "<cd_grupo> - Assembleia: 45", and one with no positive assembly shows only
		// cd_grupo.
		return getSpinnerOptions("tb_venda JOIN tb_produto p USING (id_produto) ",
				"DISTINCT id_grupo", "(cd_grupo || (CASE WHEN MAX(assembleia) > 0 THEN ' - Assembleia: '|| MAX(assembleia) ELSE '' END)) AS text ",
				subquery,
				args.toArray(new String[0]),
				"id_grupo, text", "TODOS", "id_grupo");
	}

	/**
	 * Returns the id of the first order row with this contract, or 0 when none matches.
	 */
	public static int getId(int id_contrato) {
		SQLiteDatabase _db = AppDatabase.getDatabase();
		Cursor _list = _db.rawQuery(
				"SELECT id_pedido FROM tb_pedido WHERE id_contrato = ?",
				new String[] { String.valueOf(id_contrato) });
		int ret = 0;
		if (_list != null) {
			if (_list.moveToFirst()) {
				ret = _list.getInt(_list.getColumnIndex("id_pedido"));
			}
			_list.close();
		}
		return ret;
	}

	@SuppressWarnings("WeakerAccess")
	public static ArrayList<OpcaoBase> getMarcas(int id_tipo_produto) {
		if(id_tipo_produto == 1001)
			id_tipo_produto = 104;
		return getSpinnerOptions(
				"tb_marca m",
				"id_marca",
				"nome",
				"(SELECT count(*) FROM tb_produto WHERE id_marca = m.id_marca AND id_tipo_produto = ? AND ativo = 1) > 0",
				new String[] { String.valueOf(id_tipo_produto) }, null,
				"TODAS", null);
	}

	@SuppressWarnings("WeakerAccess")
	public static ArrayList<OpcaoBase> getModelos(int id_marca,
			int id_tipo_produto) {
		if(id_tipo_produto == 1001)
			id_tipo_produto = 104;
		return getSpinnerOptions("tb_produto", "id_produto", "nome",
				"id_marca = ? AND ativo = 1 AND id_tipo_produto = ?",
				new String[] { String.valueOf(id_marca),
						String.valueOf(id_tipo_produto) }, null, "TODOS", null);
	}

	/**
	 * Returns the decoded "<id_pedido>.png" as ARGB_8888, or null when the file is absent or
	 * reading fails (the error is logged).
	 */
	private static Bitmap getPedidoAssinatura(int id_pedido) {
		Bitmap r = null;
		try {
			String name = AppHelper.getAppDirectory("assinaturas", id_pedido + ".png");
			File arquivo = new File(name);
			if (arquivo.exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				r = BitmapFactory.decodeFile(name, options);
			}
		} catch (Exception e) {
			Log.e("getPedidoAssinatura", "Não foi possível recuperar a assinatura!",
					e);
		}
		return r;
	}

	/**
	 * Same as getPedidoAssinatura for the "<id_pedido>_<id_usuario>.png" file.
	 */
	private static Bitmap getPedidoAssinaturaParceiro(int id_pedido, int id_usuario) {
		Bitmap r = null;
		try {
			String name = AppHelper.getAppDirectory("assinaturas", id_pedido + "_" + id_usuario + ".png");
			File arquivo = new File(name);
			if (arquivo.exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				r = BitmapFactory.decodeFile(name, options);
			}
		} catch (Exception e) {
			Log.e("AssinaturaParceiro", "Não foi possível recuperar a assinatura!",
					e);
		}
		return r;
	}

	/**
	 * Crops the signature, then scales it by one factor so it fits inside 300 by 300 with its
	 * aspect ratio kept; smaller images are enlarged. Returns null for a null input, an empty
	 * crop, or any error.
	 */
	private static Bitmap assinaturaRedimecionar(Bitmap bitmap) {
		Bitmap scaledBitmap = null;
		try {
			if (bitmap != null) {
				Bitmap cropped = AppHelper.cropBitmap(bitmap);
				if (cropped != null) {
					Log.d("getPedidoAssinRedim", "Original: "
							+ "width=" + bitmap.getWidth() + " "
							+ "height=" + bitmap.getHeight());
					Log.d("getPedidoAssinRedim", "Cropped: "
							+ "width=" + cropped.getWidth() + " "
							+ "height=" + cropped.getHeight());

					int width = cropped.getWidth();
					int height = cropped.getHeight();
					int MAX_PIXELS = 300;
					// The double casts avoid integer division, which would give 0 for any side
					// over 300.
					double k = (double)MAX_PIXELS / width;
					double l = (double)MAX_PIXELS / height;
					// The smaller ratio makes the longer side land on 300: 600x200 gives k 0.5 and
					// l 1.5, so d is 0.5 and the result is 300x100.
					double d = Math.min(k, l);
					// The compound assignment truncates to int: 450x700 gives d about 0.4286, so
					// width 192.86 becomes 192 and height becomes 300.
					width *= d;
					height *= d;
					scaledBitmap = Bitmap.createScaledBitmap(cropped, width, height, true);
					Log.d("getPedidoAssinRedim", "Scaled: "
							+ "width=" + scaledBitmap.getWidth() + " "
							+ "height=" + scaledBitmap.getHeight());
				} else {
					Log.e("getPedidoAssinRedim", "Assinatura vazia ou inválida");
				}
			}
		} catch (Exception e) {
			Log.e("getPedidoAssinRedim", "Erro ao processar assinatura", e);
		}
		return scaledBitmap;
	}

	/**
	 * Reads the order's own signature file and returns it cropped and scaled, or null.
	 */
	public static Bitmap getPedidoAssinaturaRedimensionada(int id_pedido) {
		return assinaturaRedimecionar(getPedidoAssinatura(id_pedido));
	}

	public static Bitmap getPedidoAssinaturaParceiroRedimensionada(int id_pedido, int id_usuario) {
		return assinaturaRedimecionar(getPedidoAssinaturaParceiro(id_pedido, id_usuario));
	}

	/**
	 * Returns the current user's orders newest first, bucketed by creation day; LinkedHashMap
	 * keeps the buckets in the query's descending date order.
	 */
	public static ArrayList<PedidosCliente> getPedidos(String filtro,
			String[] args, String limite) {

		LinkedHashMap<String, PedidosCliente> pedidos = new LinkedHashMap<>();
		SQLiteDatabase _db = AppDatabase.getDatabase();
		Cursor _list;
		SharedPreferences prefs = AFVApplication.getPreferences();

		try {

			// REMOVE DO BANCO ONDE O CLIENTE É NULO
			_db.delete("tb_pedido",
					"(id_cliente IS NULL OR id_cliente = 0) AND (_hash_ IS NULL OR _hash_ = '')",
					null);
			String query = " SELECT ped.*,  ped.cliente_doc, " + "prod.imagem"
					+ " FROM tb_pedido ped"
					+ " LEFT JOIN tb_produto prod USING(id_produto) ";
			// The filter text is appended as given, and its placeholders bind to args.
			query += !AppHelper.nullToEmpty(filtro).isEmpty() ? " WHERE "
					+ filtro : "";
			query += " ORDER BY data_criacao DESC ";
			// The limit counts only this user's orders, so it is applied in the loop below.
			int restantes = limite != null ? Integer.parseInt(limite) : -1;
			_list = _db.rawQuery(query, args);
			if (_list != null) {
				if (_list.moveToFirst()) {
					do {// MOSTRAR APENAS PEDIDOS DE USUARIO DEFAULT
						// (SHARED_PREFERENCES)
						if (_list.getInt(_list.getColumnIndex("id_usuario")) == prefs
								.getInt("29275abebd0118445cac2dac62cf4ff3",
										0)) {
							restantes--;
							PedidoModel pedido = new PedidoModel();
							pedido.setId_pedido(_list.getInt(_list
									.getColumnIndex("id_pedido")));
							pedido.setData_criacao(_list.getString(_list
									.getColumnIndex("data_criacao")));
							pedido.setId_contrato(_list.getInt(_list
									.getColumnIndex("id_contrato")));
							pedido.setNome_cliente(_list.getString(_list
									.getColumnIndex("nome_cliente")));
							pedido.setValor_total(_list.getDouble(_list
									.getColumnIndex("valor_total")));
							pedido.setNome_produto(_list.getString(_list
									.getColumnIndex("produto")));
							pedido.setStatus(_list.getString(_list
									.getColumnIndex("status")));

							// Only the product image URL is set, from the joined tb_produto row,
							// for the list display.
							PlanModel aPLANO = new PlanModel();
							aPLANO.setUrl_img(_list.getString(_list.getColumnIndex("imagem")));
							pedido.setPlano(aPLANO);

							// Takes the yyyy-MM-dd part as the bucket key; a creation date that is
							// null or shorter than 10 characters throws, and the catch returns the
							// buckets built so far.
							String key_data = pedido.getData_criacao()
									.substring(0, 10);
							PedidosCliente aPedido = pedidos.get(key_data);
							if (aPedido == null) {
								aPedido = new PedidosCliente();
								aPedido.setData_pedidos(key_data);
								pedidos.put(key_data, aPedido);
							}
							aPedido.addPedido(pedido);
						}
					} while (restantes != 0 && _list.moveToNext());
				}
				_list.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "failed to get", e);
		}

		return new ArrayList<>(pedidos.values());
	}

	/**
	 * Runs one query returning an id and a name column and turns each row into an option. The list
	 * starts with a placeholder named by first with no id set; rows whose name is null or empty
	 * are skipped. Sorting defaults to the name column; group becomes GROUP BY. A null cursor
	 * yields an empty list, and an error returns what was gathered.
	 */
	private static ArrayList<OpcaoBase> getSpinnerOptions(String tabela,
			String id, String nome, String filtro, String[] args, String order,
			String first, String group) {

        SQLiteDatabase _db = AppDatabase.getDatabase();
        Cursor cursor;
		ArrayList<OpcaoBase> options = new ArrayList<>();

		try {
			cursor = _db.query(tabela, new String[] { id, nome },
					filtro,
					args,
					group,
					null,
					order == null ? nome
							: order);
			if (cursor != null) {
				OpcaoBase selecione = new OpcaoBase();
				selecione.setNome(first);
				options.add(selecione);
				if (cursor.moveToFirst()) {
					do {
						if (cursor.getString(1) != null
								&& !cursor.getString(1).isEmpty()) {
							OpcaoBase opcao = new OpcaoBase();
							opcao.setId(cursor.getInt(0));
							opcao.setNome(cursor.getString(1));
							options.add(opcao);
                        }
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "failed to get", e);

		}

		return options;
	}

	/**
	 * The excluded ids are placed inside NOT IN( ) as written, so the caller passes a
	 * comma-separated list such as "105,106".
	 */
	public static ArrayList<OpcaoBase> getTiposProduto(
			String tipos_produto_excluidos) {
		return getSpinnerOptions("tb_tipo_produto", "id_tipo_produto", "nome",
				"ativo = 1 AND id_tipo_produto NOT IN(" + tipos_produto_excluidos + ")",
				null, null, "SELECIONE", null);
	}

	/**
	 * Gives a new order an empty client and today's date; both constructors call it.
	 */
	private void init() {
		cliente = new Cliente();
		data_criacao = sf_us.format(new Date());
	}

	private void setHash(String hash) {
		this.hash = hash;
	}

	/**
	 * Writes the bitmap as "<id_pedido>.png" in the signatures folder, or deletes that file when
	 * the bitmap is null. Errors are only logged. An order not yet inserted still has id 0, so its
	 * file is "0.png".
	 */
	private static void setPedidoAssinatura(int id_pedido, Bitmap bitmap) {
		try {
			String path = AppHelper.getDirectory("assinaturas");
			path += "/" + id_pedido + ".png";
			File file = new File(path);
			if (bitmap != null) {
				AppHelper.ensureDirectoryById(id_pedido);
				FileOutputStream out = new FileOutputStream(path);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} else if(file.exists()) file.delete();
		} catch (Exception e) {
			Log.e("setPedidoAssinatura", "Não foi possível gravar a assinatura!", e);
		}
	}

	/**
	 * Same as setPedidoAssinatura for the partner file "<id_pedido>_<id_usuario>.png".
	 */
	private static void setPedidoAssinaturaParceiro(int id_pedido, int id_usuario, Bitmap bitmap) {
		try {
			String path = AppHelper.getDirectory("assinaturas");
			path += "/" + id_pedido + "_" + id_usuario + ".png";
			File file = new File(path);
			if (bitmap != null) {
				AppHelper.ensureDirectoryById(id_pedido);
				FileOutputStream out = new FileOutputStream(path);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			}
			else if(file.exists()) file.delete();
		} catch (Exception e) {
			Log.e("setAssinaturaParceiro(", "Não foi possível gravar a assinatura!", e);
		}
	}

	private void setPlano(PlanModel plano) {
		this.plano = plano;
	}

	/**
	 * A value outside enum_status, null included, is logged and ignored, so the previous status,
	 * "Pendente" by default, stays.
	 */
	private void setStatus(String status) {
		if (validaStatus(status)){
			this.status = status;
		}
	}

	/**
	 * The id argument names the key column, e.g. "id_pedido" gives the WHERE clause "id_pedido =
	 * ?", and idPedido binds to it; the update runs outside any transaction.
	 */
	public static void updatePedido(AppDatabase.ContentValuesBuilder values, String id,
								   int idPedido) {
		SQLiteDatabase db = AppDatabase.getDatabase();

		db.update(
				"tb_pedido",
				values.getValues(),
				id + " = ?", new String[]{String.valueOf(idPedido)});
	}

	/**
	 * Exact, case-sensitive lookup, so lower-case "pendente" or "Aguardando Aprovação" is
	 * rejected.
	 */
	private boolean validaStatus(String _status) {
		boolean r = false;
		r = ArrayUtils.contains(this.enum_status, _status);
		if (!r) Log.e(TAG, "mudarStatus: " + _status + " não é um status válido!");
		return r;
	}

	/**
	 * Deletes the order's email links before the order row in one transaction, so an error rolls
	 * back both. Signature pruning then runs after the transaction whatever its outcome; it
	 * compares against the remaining rows, so files of an order that was not deleted are kept.
	 */
	public void deletar() {
		SQLiteDatabase _db = AppDatabase.getDatabase();
		_db.beginTransaction();
		try {

			_db.delete(
					"tb_r_email_pedido",
					"id_pedido = ?",
					new String[] { String.valueOf(this.getId_pedido()) });

			_db.delete(
					"tb_pedido",
					"id_pedido = ?",
					new String[] { String.valueOf(this.getId_pedido()) });

			_db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.e(TAG, "deletarPedido", e);
		} finally {
			_db.endTransaction();
		}
		deletarAssinaturas();
	}

	// MANUTENCAO PARCELABLE
	@Override
	public int describeContents() {

		return 0;
	}
	/**
	 * Returns the stored file as is, without the crop and scaling of the Redimensionada variants.
	 */
	public Bitmap getAssinatura(){
		return getPedidoAssinatura(id_pedido);
	}
	/**
	 * Uses the user id currently in preferences (0 when unset), not the id_usuario stored in the
	 * order row.
	 */
	public Bitmap getAssinaturaParceiro() {
		SharedPreferences prefs = AFVApplication.getPreferences();
		int id_usuario = prefs.getInt(
				"29275abebd0118445cac2dac62cf4ff3", 0);
		return getPedidoAssinaturaParceiro(this.id_pedido, id_usuario);
	}

	public Cliente getCliente() {
		return cliente;
	}

	public String getCliente_doc() {
		return cliente_doc;
	}

	/**
	 * Pads the id to at least three digits: 7 gives "007", 1234 stays "1234", and an order that is
	 * not saved gives "".
	 */
	public String getCodigo() {
		return getId_pedido() > 0 ? StringUtils.leftPad(String.valueOf(getId_pedido()), 3, '0') : "";
	}

	public int getCodigo_comissionado() {
		return codigo_comissionado;
	}

	public String getCodigo_plano() {
		return codigo_plano;
	}

	public String getCodigo_ponto_venda() {
		return codigo_ponto_venda;
	}

	public String getCodigo_produto() {
		return codigo_produto;
	}

	/**
	 * Null becomes "" and surrounding spaces are trimmed; getForma_contato and
	 * getInformacoes_adicionais do the same.
	 */
	public String getComprovante_renda() {
		return AppHelper.nullToEmpty(comprovante_renda).trim();
	}

	public String getData_criacao() {
		return data_criacao;
	}

	public Boolean getDocumento_lido() {
		return documento_lido;
	}

	public String getEmail() {
		return email;
	}

	public String getForma_contato() {
		return AppHelper.nullToEmpty(forma_contato).trim();
	}

	public String getHash() {
		return hash;
	}

	public int getId_comprovante_renda() {
		return id_comprovante_renda;
	}

	public int getId_contrato() {
		return id_contrato;
	}

	public int getId_forma_contato() {
		return id_forma_contato;
	}

	public int getId_grupo() {
		return id_grupo;
	}

	public int getId_pedido() {
		return id_pedido;
	}

	public int getId_plano() {
		return id_plano;
	}

	public int getId_produto() {
		return id_produto;
	}

	public int getId_reserva() {
		return id_reserva;
	}

	public int getId_taxa_plano() {
		return id_taxa_plano;
	}

	public int getId_tipo_documento() {
		return id_tipo_documento;
	}

	public int getId_tipo_produto() {
		return id_tipo_produto;
	}

	public int getId_tipo_venda() {
		return id_tipo_venda;
	}

	public String getInformacoes_adicionais() {
		return AppHelper.nullToEmpty(informacoes_adicionais).trim();
	}

	public String getMarca() {
		return marca;
	}

	public String getMsg_erro() {
		return msg_erro;
	}

	public String getNome_cliente() {
		return nome_cliente;
	}

	public String getNome_plano() {
		return nome_plano;
	}

	public String getNome_produto() {
		return nome_produto;
	}

	public int getParticipantes() {
		return participantes;
	}

	public boolean getPermite_reserva() {
		return permite_reserva;
	}

	public PlanModel getPlano() {
		return plano;
	}

	public int getPrazo() {
		return prazo;
	}

	/**
	 * Largest installment term of the loaded plan, found with an ascending comparator on prazo:
	 * terms 60, 80 and 72 give 80. Returns 0 with no plan or no terms.
	 */
	public int getPrazo_grupo() {
		return getPlano() != null && getPlano().getPrazos().size() > 0 ?
					Collections.max(getPlano().getPrazos(), new Comparator<PlanModel.Installment>() {
							@Override
							public int compare(PlanModel.Installment i, PlanModel.Installment i2) {
								return i.getPrazo() < i2.getPrazo() ? -1 : i.getPrazo() == i2.getPrazo() ? 0 : 1;
							}
					}).getPrazo() : 0;
	}

	public String getSt_grupo() {
		return st_grupo;
	}

	public String getStatus() {
		return status;
	}

	public String getStatus_doc() {
		return status_doc;
	}

	public String getTelefone() {
		return telefone;
	}

	public String getTipo_venda() {
		return tipo_venda;
	}

	public Double getValor_parcela() {
		return valor_parcela;
	}

	public Double getValor_total() {
		return valor_total;
	}

	/**
	 * Saves the order in one transaction and returns true only when it commits. With a hash the
	 * sale columns come from this object; without one every sale column is set to null, so an
	 * update also clears an earlier sale. The row is updated when id_pedido is non-zero and
	 * inserted otherwise.
	 */
	public boolean inserir() {
		SQLiteDatabase _db = AppDatabase.getDatabase();
		boolean ok = false;
		_db.beginTransaction();
		try {

			AppDatabase.ContentValuesBuilder values = new AppDatabase.ContentValuesBuilder();

			if (getHash() != null) {
				// A commission code of 0 falls back to the value stored in preferences.
				int codigo_comissionado = getCodigo_comissionado();
				if (codigo_comissionado == 0) {
					codigo_comissionado = AFVApplication.getPreferences().getInt("7ca87eccc7423b1fdb670f116a848a30", 0);
				}
				// The point-of-sale code is always taken from preferences, not from this object's
				// codigo_ponto_venda field.
				String codigo_ponto_venda = AFVApplication.getPreferences().getString("74aaea3b97c7cebe2a27762d100f6aec", null);

				values.putString("_hash_", getHash());

				values.putPositiveInteger("id_plano", getId_plano());
				values.putPositiveInteger("id_taxa_plano", getId_taxa_plano());
				values.putPositiveInteger("id_tipo_venda", getId_tipo_venda());
				values.putPositiveInteger("id_tipo_produto", getId_tipo_produto());
				values.putPositiveInteger("id_produto", getId_produto());

				values.putPositiveInteger("id_reserva", getId_reserva());
				values.putPositiveInteger("codigo_comissionado", codigo_comissionado);

				values.putInteger("id_grupo", getId_grupo());
				values.putString("st_grupo", getSt_grupo());
				values.putInteger("prazo", getPrazo());
				values.putInteger("participantes", getParticipantes());
				values.putDouble("valor_parcela", getValor_parcela());
				values.putDouble("valor_total", getValor_total());
				values.putString("codigo_plano", getCodigo_plano());
				values.putString("codigo_produto", getCodigo_produto());
				values.putString("plano", getNome_plano());
				values.putString("produto", getNome_produto());
				values.putString("marca", getMarca());
				values.putString("tipo_venda", getTipo_venda());

				values.putPositiveInteger("id_forma_contato", getId_forma_contato());
				values.putString("forma_contato", getForma_contato());
				values.putPositiveInteger("id_comprovante_renda", getId_comprovante_renda());
				values.putString("comprovante_renda", getComprovante_renda());
				values.putString("informacoes_adicionais", getInformacoes_adicionais());
				values.putBoolean("reemissao_boleto", isReemissao_boleto());
				values.putString("codigo_ponto_venda", codigo_ponto_venda);
			} else {

				values.putNull("_hash_");

				values.putNull("id_plano");
				values.putNull("id_taxa_plano");
				values.putNull("id_tipo_venda");
				values.putNull("id_tipo_produto");
				values.putNull("id_produto");

				values.putNull("id_reserva");

				values.putNull("codigo_comissionado");

				values.putNull("id_grupo");
				values.putNull("st_grupo");
				values.putNull("prazo");
				values.putNull("participantes");
				values.putNull("valor_parcela");
				values.putNull("valor_total");
				values.putNull("codigo_plano");
				values.putNull("codigo_produto");
				values.putNull("plano");
				values.putNull("produto");
				values.putNull("marca");
				values.putNull("tipo_venda");

				values.putNull("id_forma_contato");
				values.putNull("forma_contato");
				values.putNull("id_comprovante_renda");
				values.putNull("comprovante_renda");
				values.putNull("informacoes_adicionais");
				values.putNull("reemissao_boleto");
				values.putNull("codigo_ponto_venda");
			}

			// Client columns are written only for a saved client; otherwise an update leaves the
			// stored client columns as they were.
			if (getCliente() != null && this.cliente.getId_cliente() > 0) {
				values.putPositiveInteger("id_cliente", this.cliente.getId_cliente());
				// A "fisica" client stores CPF and name, any other type stores CNPJ and company
				// name; emails and phones are joined with commas, so two emails become "a,b".
				values.putString("cliente_doc", this.cliente.getTipo_pessoa().equals("fisica") ? this.cliente.getCpf() : this.cliente.getCnpj());
				values.putString("nome_cliente", this.cliente.getTipo_pessoa().equals("fisica") ? this.cliente.getNome() : this.cliente.getRazao_social());
				values.putString("email", StringUtils.join(this.cliente.getEmails(), ","));
				values.putString("telefone", StringUtils.join(this.cliente.getTelefones(), ","));
			}

			values.putString("data_criacao", getData_criacao());
			values.putString("status", AppHelper.nullToEmpty(getStatus()));
			values.putPositiveInteger("id_contrato", getId_contrato());
			values.putPositiveInteger("id_tipo_documento", getId_tipo_documento());
			// Every save stamps the current user from preferences, 0 when unset; getPedidos lists
			// only rows whose id_usuario matches that value.
			values.putInteger("id_usuario", AFVApplication.getPreferences()
					.getInt("29275abebd0118445cac2dac62cf4ff3", 0));

			// A non-zero id that matches no row updates nothing, yet the transaction still commits
			// and the method returns true.
			if (this.getId_pedido()!=0) {
				_db.update("tb_pedido", values.getValues(), "id_pedido = ?", new String[]{String.valueOf(this.getId_pedido())});
			}else{
				// insert returns -1 on failure; that raises an error and id_pedido is kept.
				long novo_id = _db.insert("tb_pedido", null, values.getValues());
				if (novo_id == -1) throw new SQLException("insert tb_pedido");
				this.setId_pedido((int) novo_id);
			}

			_db.setTransactionSuccessful();
			ok = true;

		} catch (Exception e) {
			Log.e(TAG, "inserirPedido", e);
		} finally {
			_db.endTransaction();
			// Runs after the transaction ends, whether it committed or not, with the id as it then
			// stands.
			BackupUtils.backupOrder(id_pedido);
		}

		return ok;
	}

	public boolean isReemissao_boleto() {
		return reemissao_boleto;
	}

	/**
	 * Chooses the sale for this order. A null hash clears only the plan id and plan; the other
	 * sale fields keep their values. Otherwise the plan is built from the hash, falling back to
	 * the plan for this order id when that yields no code, and the fields are copied from the
	 * matching tb_venda row; with no matching row they stay unchanged.
	 */
	public void loadHash(String hash) {
		this.setHash(hash);

		if(hash == null) {
			this.setId_plano(0);
			this.setPlano(null);
		} else {
			PlanModel aPlano = new PlanModel(hash);
			this.setPlano(aPlano.getCodigo() == null ? new PlanModel(this.id_pedido) : aPlano);

			SQLiteDatabase db = AppDatabase.getDatabase();
			Cursor _list = db.rawQuery("SELECT v.*,"
					+ "tv.nome as tipo_venda, "
					+ "mar.nome as nome_marca, "
					+ "pl.nome as nome_plano, "
					+ "pl.codigo as codigo_plano, "
					+ "p.valor as valor_total, "
					+ "p.nome as nome_produto, "
					+ "p.codigo as codigo_produto, "
					+ "p.id_tipo_produto "
					+ "FROM tb_venda v "
					+ "LEFT JOIN tb_plano pl USING(id_plano) "
					+ "LEFT JOIN tb_tipo_venda tv USING(id_tipo_venda) "
					+ "LEFT JOIN tb_produto p USING(id_produto) "
					+ "LEFT JOIN tb_marca mar USING(id_marca) "
					+ "WHERE _hash_ = ?", new String[]{hash});

			if (_list != null) {
				if (_list.moveToFirst()) {

					this.setId_plano(_list.getInt(_list.getColumnIndex("id_plano")));
					this.setId_taxa_plano(_list.getInt(_list.getColumnIndex("id_taxa_plano")));
					this.setId_tipo_venda(_list.getInt(_list.getColumnIndex("id_tipo_venda")));
					this.setId_produto(_list.getInt(_list.getColumnIndex("id_produto")));
					this.setId_tipo_produto(_list.getInt(_list.getColumnIndex("id_tipo_produto")));

					this.setId_grupo(_list.getInt(_list.getColumnIndex("id_grupo")));
					this.setSt_grupo(_list.getString(_list.getColumnIndex("st_grupo")));
					this.setParticipantes(_list.getInt(_list.getColumnIndex("participantes")));
					this.setPrazo(_list.getInt(_list.getColumnIndex("prazo")));
					// The installment value comes from the sale's valor column and the total from
					// the product's value, p.valor.
					this.setValor_parcela(_list.getDouble(_list.getColumnIndex("valor")));
					this.setValor_total(_list.getDouble(_list.getColumnIndex("valor_total")));
					this.setCodigo_plano(_list.getString(_list.getColumnIndex("codigo_plano")));
					this.setCodigo_produto(_list.getString(_list.getColumnIndex("codigo_produto")));

					this.setNome_produto(_list.getString(_list.getColumnIndex("nome_produto")));
					this.setNome_plano(_list.getString(_list.getColumnIndex("nome_plano")));
					this.setMarca(_list.getString(_list.getColumnIndex("nome_marca")));
					this.setTipo_venda(_list.getString(_list.getColumnIndex("tipo_venda")));

					// Reservation is allowed only when the column holds exactly "S".
					this.setPermite_reserva(_list.getString(_list.getColumnIndex("permite_reserva")).equals("S"));

				}
				_list.close();
			}
		}
	}

	/**
	 * Writes status and message straight to the database only when the order has been saved (id 1
	 * or more) and the status is valid; the in-memory status field is not changed.
	 */
	public void mudarStatus(String _status, String _msg) {
		if (this.getId_pedido() < 1) {
			Log.e(TAG, "mudarStatus: o pedido ainda não foi inserido no banco!");
		} else if (validaStatus(_status)) {
			SQLiteDatabase _db = AppDatabase.getDatabase();
			AppDatabase.ContentValuesBuilder values = new AppDatabase.ContentValuesBuilder();
			values.putString("status", _status);
			values.putString("msg_erro", _msg);
			_db.update(
					"tb_pedido",
					values.getValues(),
					"id_pedido = ?",
					new String[] { String.valueOf(this.getId_pedido()) });
		}
	}
	public void setAssinatura(Bitmap bitmap){
		setPedidoAssinatura(this.id_pedido, bitmap);
	}

	/**
	 * The partner file is named with the user id currently in preferences, matching
	 * getAssinaturaParceiro.
	 */
	public void setAssinaturaParceiro(Bitmap bitmap){
		SharedPreferences prefs = AFVApplication.getPreferences();
		int id_usuario = prefs.getInt(
				"29275abebd0118445cac2dac62cf4ff3", 0);
		setPedidoAssinaturaParceiro(this.id_pedido, id_usuario, bitmap);
	}

	// ao trocar o tipo de pessoa do cliente o comprovante de renda é zerado
	public void setCliente(Cliente cliente) {
		// The income proof is reset when either client is null or the person type changes;
		// replacing a client with one of the same type keeps it.
		if (cliente == null || this.cliente == null
				|| !this.cliente.getTipo_pessoa().equals(cliente.getTipo_pessoa())) {
			setId_comprovante_renda(0);
			setComprovante_renda(null);
		}
		this.cliente = cliente;
	}

	public void setCliente_doc(String cliente_doc) {
		this.cliente_doc = cliente_doc;
	}

	public void setCodigo_comissionado(int codigo_comissionado) {
		this.codigo_comissionado = codigo_comissionado;
	}

	public void setCodigo_plano(String codigo_plano) {
		this.codigo_plano = codigo_plano;
	}

	public void setCodigo_ponto_venda(String codigo_ponto_venda) {
		this.codigo_ponto_venda = codigo_ponto_venda;
	}

	public void setCodigo_produto(String codigo_produto) {
		this.codigo_produto = codigo_produto;
	}

	public void setComprovante_renda(String comprovante_renda) {
		this.comprovante_renda = comprovante_renda;
	}

	public void setData_criacao(String data_criacao) {
		this.data_criacao = data_criacao;
	}

	public void setDocumento_lido(Boolean documento_lido) {
		this.documento_lido = documento_lido;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setForma_contato(String forma_contato) {
		this.forma_contato = forma_contato;
	}

	public void setId_comprovante_renda(int id_comprovante_renda) {
		this.id_comprovante_renda = id_comprovante_renda;
	}

	public void setId_contrato(int id_contrato) {
		this.id_contrato = id_contrato;
	}

	public void setId_forma_contato(int id_forma_contato) {
		this.id_forma_contato = id_forma_contato;
	}

	public void setId_grupo(int id_grupo) {
		this.id_grupo = id_grupo;
	}

	public void setId_pedido(int id_pedido) {
		this.id_pedido = id_pedido;
	}

	public void setId_plano(int id_plano) {
		this.id_plano = id_plano;
		
	}

	public void setId_produto(int id_produto) {
		this.id_produto = id_produto;
	}

	public void setId_reserva(int id_reserva) {
		this.id_reserva = id_reserva;
	}

	public void setId_taxa_plano(int id_taxa_plano) {
		this.id_taxa_plano = id_taxa_plano;
	}

	public void setId_tipo_documento(int id_tipo_documento) {
		this.id_tipo_documento = id_tipo_documento;
	}

	public void setId_tipo_produto(int id_tipo_produto) {
		this.id_tipo_produto = id_tipo_produto;
	}

	public void setId_tipo_venda(int id_tipo_venda) {
		this.id_tipo_venda = id_tipo_venda;
	}

	public void setInformacoes_adicionais(String informacoes_adicionais) {
		this.informacoes_adicionais = informacoes_adicionais;
	}

	public void setMarca(String marca) {
		this.marca = marca;
	}

	public void setMsg_erro(String msg_erro) {
		this.msg_erro = msg_erro;
	}

	public void setNome_cliente(String nome_cliente) {
		this.nome_cliente = nome_cliente;
	}

	public void setNome_plano(String nome_plano) {
		this.nome_plano = nome_plano;
	}

	public void setNome_produto(String nome_produto) {
		this.nome_produto = nome_produto;
	}

	public void setParticipantes(int participantes) {
		this.participantes = participantes;
	}

	public void setPermite_reserva(boolean permite_reserva) {
		this.permite_reserva = permite_reserva;
	}

	public void setPrazo(int prazo) {
		this.prazo = prazo;
	}

	public void setReemissao_boleto(boolean reemissao_boleto) {
		this.reemissao_boleto = reemissao_boleto;
	}

	public void setSt_grupo(String st_grupo) {
		this.st_grupo = st_grupo;
	}

	public void setStatus_doc(String status_doc) {
		this.status_doc = status_doc;
	}

	public void setTelefone(String telefone) {
		this.telefone = telefone;
	}

	public void setTipo_venda(String tipo_venda) {
		this.tipo_venda = tipo_venda;
	}

	public void setValor_parcela(Double valor_parcela) {
		this.valor_parcela = valor_parcela;
	}

	public void setValor_total(Double valor_total) {
		this.valor_total = valor_total;
	}

	public PedidoModel() {

		init();
	}

	/**
	 * Loads the order row with this id; with no such row the object keeps its defaults with only
	 * the id set.
	 */
	public PedidoModel(int id) {

		// The id is set first because loadHash, called below, falls back to a plan built from
		// this.id_pedido.
		this.setId_pedido(id);
		init();
		SQLiteDatabase _db = AppDatabase.getDatabase();
		Cursor _list = _db
				.rawQuery("SELECT * FROM tb_pedido WHERE id_pedido = ?",
						new String[] { String.valueOf(id) });
		if (_list != null) {
			if (_list.moveToFirst()) {
				this.setId_contrato(_list.getInt(_list.getColumnIndex("id_contrato")));
				this.setId_tipo_documento(_list.getInt(_list.getColumnIndex("id_tipo_documento")));
				this.setId_plano(_list.getInt(_list.getColumnIndex("id_plano")));
				this.setId_taxa_plano(_list.getInt(_list.getColumnIndex("id_taxa_plano")));
				this.setId_tipo_venda(_list.getInt(_list.getColumnIndex("id_tipo_venda")));
				this.setId_produto(_list.getInt(_list.getColumnIndex("id_produto")));
				this.setId_tipo_produto(_list.getInt(_list.getColumnIndex("id_tipo_produto")));
				this.setId_grupo(_list.getInt(_list.getColumnIndex("id_grupo")));
				this.setSt_grupo(_list.getString(_list.getColumnIndex("st_grupo")));
				this.setParticipantes(_list.getInt(_list.getColumnIndex("participantes")));
				this.setPrazo(_list.getInt(_list.getColumnIndex("prazo")));
				this.setValor_parcela(_list.getDouble(_list.getColumnIndex("valor_parcela")));
				this.setValor_total(_list.getDouble(_list.getColumnIndex("valor_total")));
				this.setCodigo_plano(_list.getString(_list.getColumnIndex("codigo_plano")));
				this.setCodigo_produto(_list.getString(_list.getColumnIndex("codigo_produto")));
				this.setNome_produto(_list.getString(_list.getColumnIndex("produto")));
				this.setNome_plano(_list.getString(_list.getColumnIndex("plano")));
				this.setMarca(_list.getString(_list.getColumnIndex("marca")));
				this.setTipo_venda(_list.getString(_list.getColumnIndex("tipo_venda")));

				// Called before the income-proof fields are read, since setCliente may clear them
				// when the loaded client is null or differs in type from the empty client init
				// created.
				this.setCliente(Cliente.getCliente(_list.getInt(_list.getColumnIndex("id_cliente"))));
				this.setCliente_doc(_list.getString(_list.getColumnIndex("cliente_doc")));

				this.setNome_cliente(_list.getString(_list.getColumnIndex("nome_cliente")));
				this.setEmail(_list.getString(_list.getColumnIndex("email")));
				this.setTelefone(_list.getString(_list.getColumnIndex("telefone")));
				this.setId_reserva(_list.getInt(_list.getColumnIndex("id_reserva")));
				this.setCodigo_comissionado(_list.getInt(_list.getColumnIndex("codigo_comissionado")));

				this.setId_forma_contato(_list.getInt(_list.getColumnIndex("id_forma_contato")));
				this.setForma_contato(_list.getString(_list.getColumnIndex("forma_contato")));
				this.setId_comprovante_renda(_list.getInt(_list.getColumnIndex("id_comprovante_renda")));
				this.setComprovante_renda(_list.getString(_list.getColumnIndex("comprovante_renda")));
				this.setInformacoes_adicionais(_list.getString(_list.getColumnIndex("informacoes_adicionais")));
				this.setMsg_erro(_list.getString(_list.getColumnIndex("msg_erro")));

				this.setHash(_list.getString(_list.getColumnIndex("_hash_")));

				// A stored status outside enum_status is ignored, leaving "Pendente".
				this.setStatus(_list.getString(_list.getColumnIndex("status")));
				this.setData_criacao(_list.getString(_list.getColumnIndex("data_criacao")));
				// The flag is stored as an integer; only 1 means true.
				this.setReemissao_boleto(_list.getInt(_list.getColumnIndex("reemissao_boleto")) == 1);
				this.setCodigo_ponto_venda(_list.getString(_list.getColumnIndex("codigo_ponto_venda")));

				// PLANO, se estiver na VENDA ele traz o plano utilizado
				String hash = this.getHash();

				// When the order has a hash, loadHash overwrites the sale fields read above with
				// the current tb_venda values, e.g. valor_parcela is taken again from the sale.
				if (hash != null)
					this.loadHash(hash);

			}

			_list.close();
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

}
