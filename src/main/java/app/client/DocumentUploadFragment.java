/*
 * Lets the user attach files to an order's required documents and upload them. Each document comes
 * from the store for the order's contract and is shown in a list, where it can be attached from
 * the camera or a file picker, cleared, or opened from the server. The document being attached is
 * kept in a field while the picker or camera runs, and the result callback reads it back. Only the
 * file's extension and size are checked before it is stored as base64 on the document and marked
 * "anexado". Sending runs on a worker thread, and list and store updates are posted back through
 * the handler.
 */
package app.client;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.NavigationActivity;
import br.newm.afvconsorcio.model.DocumentoAnexo;
import br.newm.afvconsorcio.model.PedidoModel;

import com.google.android.gms.common.util.ArrayUtils;

import adapter.DocumentAdapter;
import app.store.PedidoDocsStore;
import app.util.AppHelper;
import app.sync.WebService;
import app.dialog2.YesNoDialog;
import app.ui.ToastUtils;
import json.JsonObject;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import org.apache.commons.io.IOUtils;
import app.listener.DocumentListener;
import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DocumentUploadFragment extends BaseFragment {
	/**
	 * Request codes that onActivityResult uses to tell a file-picker result from a camera result.
	 */
	private final int REQUEST_FILE = 103;
	private final int REQUEST_CAMERA = 104;
	private final String uploadFolder = "documentos_upload";
	private PedidoModel pedido;
	private DocumentAdapter adapter;
	private Button sendButton;
	/**
	 * The document waiting for a picker or camera result. It is set before each activity starts
	 * because the result callback receives no document reference.
	 */
	private DocumentoAnexo documento;
	private ProgressDialog progressDialog;

	/**
	 * Sends the camera a FileProvider content URI for the shared photo path. Read and write access
	 * to that URI is granted to every activity that can handle the intent, so whichever camera app
	 * runs can write the JPEG there.
	 */
	private void capturePhoto(DocumentoAnexo doc) {
		this.documento = doc;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		File file = new File(AppHelper.getPhotoPath());
		Uri fileUri = FileProvider.getUriForFile(appContext,
				appContext.getApplicationContext().getPackageName() + ".provider", file);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

		PackageManager pm = appContext.getPackageManager();
		List<ResolveInfo> resInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resInfo : resInfoList) {
			String packageName = resInfo.activityInfo.packageName;
			appContext.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | 
					Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		startActivityForResult(intent, REQUEST_CAMERA);
	}

	private boolean hasCameraPermission() {
		return ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	private void setupList(View view) {
		RecyclerView list = setupRecyclerView(view);
		// Loads the documents stored for the order's contract, so pedido must already be set from
		// the fragment arguments.
		adapter = new DocumentAdapter(appContext, PedidoDocsStore.getDocs(pedido.getId_contrato()));
		adapter.setListener(new DocumentListener() {
			@Override
			public void onAttachClicked(final DocumentoAnexo doc) {
				final YesNoDialog dialog1 = new YesNoDialog(appContext, "Alerta", "Escolha a forma de obter o documento.") {
					@Override
					protected void onNegative() {
						// Stored before launching so attachFile knows which document the chosen
						// file belongs to.
						DocumentUploadFragment.this.documento = doc;
						Intent chooseFile;
						Intent intent;
						chooseFile = new Intent(Intent.ACTION_OPEN_DOCUMENT);
						chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
						chooseFile.setType("*/*");
						chooseFile.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "application/pdf"});
						chooseFile.setAction(Intent.ACTION_GET_CONTENT);
						intent = Intent.createChooser(chooseFile, "Select File");
						startActivityForResult(intent, REQUEST_FILE);
					}

					@Override
					protected void onPositive() {
						// Without permission the camera is only requested here, so the photo is
						// taken on a later tap once the user has granted access.
						if (hasCameraPermission()) {
							capturePhoto(doc);
						} else {
							requestCameraPermission();
						}
					}
				};
				dialog1.setPositiveText("Tirar foto");
				dialog1.setNegativeText("Selecionar da galeria");
				dialog1.show();

			}

			@Override
			public void onRemoveClicked(final DocumentoAnexo doc) {
				final YesNoDialog dialog = new YesNoDialog(appContext, "Atenção!", "Essa operação não poderá ser desfeita. Deseja remover esse documento?") {
					@Override
					protected void onPositive() {
						// remover arquivo

						int index = adapter.indexOfDocument(doc);
						// Setting the status back to "anexar" and clearing the content takes the
						// document out of the send set, because only "anexado" documents are
						// uploaded.
						doc.setStatus("anexar");
						doc.setSize("0");
						doc.setArquivobase64("");
						doc.setNomeArquivo("");
						adapter.updateDocument(index, doc);

						updateSendButton();
					}
				};
				dialog.show();
			}

			@Override
			public void onOpenClicked(DocumentoAnexo doc) {
				// "anexado" documents exist only on the device, so they are not opened. Any other
				// status opens a server URL built from the document's hash and file name.
				if (!doc.getStatus().equals("anexado")) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(WebService.getHost() +
							"/../Sistema/vendas/acoes/get_documento.php?hash=" + doc.getHash() + "&nome=" + doc.getNomeArquivo()));
					startActivity(browserIntent);
				}
			}
		});
		list.setAdapter(adapter);
	}

	/**
	 * Enables sending only if at least one document is "anexado", stopping at the first match. For
	 * statuses [enviado, anexado, anexar] the loop stops at index 1 and enables the button. An
	 * empty list leaves it disabled.
	 */
	private void updateSendButton() {
		ArrayList<DocumentoAnexo> docs = adapter.getDocuments();
		int i = 0;
		boolean enabled = false;
		while (!enabled && docs.size() > i) {
			DocumentoAnexo doc = docs.get(i);
			if (doc.getStatus().equals("anexado")) {
				enabled = true;
			}
			i++;
		}

		sendButton.setEnabled(enabled);
	}

	/**
	 * Uploads each "anexado" document with its own request on a background thread, then reports
	 * one summary message.
	 */
	private void sendDocuments() {
		showProgress();

		new Thread(new Runnable() {
			public void run() {
				final String result;
				if (AppHelper.hasNetwork()) {
					ArrayList<DocumentoAnexo> docs = adapter.getDocuments();
					if (docs != null) {
						// enviados counts attempted uploads, not successful ones. errorMsg keeps
						// the latest failure message and stays empty when every request succeeds.
						int enviados = 0;
						String errorMsg = "";

						for (int i = 0; i < docs.size(); i++) {
							final DocumentoAnexo doc = docs.get(i);
							if (doc.getStatus().equals("anexado")) {
								enviados++;
								HashMap<String, Object> params = new HashMap<String, Object>();
								params.put("id_pedido_docs", doc.getIdPedidoDocs());

								try {
									params.put("file", doc.getArquivobase64());
									params.put("name", doc.getNomeArquivo());
									params.put("size", doc.getSize());

									final JsonObject json = WebService.requestObject("setDocumentoPedido.php", params);
									if (json != null) {
										if (json.getBoolean("ok")) {
											// The index is looked up on the worker thread before
											// the update is posted. The document object itself is
											// then changed inside the posted runnable.
											final int docIndex = adapter.indexOfDocument(doc);
											// Atualizar lista
											handler.post(new Runnable() {
												@Override
												public void run() {
													doc.setHash(json.getString("hash"));
													doc.setStatus("enviado");
													PedidoDocsStore.updateDocEnviado(doc.getIdPedidoDocs(), doc.getHash(),
															doc.getNomeArquivo());
													adapter.updateDocument(docIndex, doc);
												}
											});
										} else {
											errorMsg = getString(R.string.documentos_nao_compativel);
										}
									} else {
										errorMsg = getString(R.string.documentos_nao_compativel);
									}
								} catch (Exception e) {
									e.printStackTrace();
									errorMsg = getString(R.string.documentos_nao_compativel);
								}
							}
						}

						// With three attached documents of which one fails, the toast shows the
						// failure text. With all succeeding, result is empty and no toast appears.
						// With none attached, the "nothing selected" text is shown.
						if (enviados != 0) {
							result = errorMsg;
						} else {
							result = "Nenhum arquivo selecionado!";
						}

					} else {
						result = "Nenhum arquivo selecionado!";
					}
				} else {
					result = getString(R.string.conexao_indisponivel);
				}

				// Posted after all per-document updates, so those run first. Statuses are already
				// "enviado" when updateSendButton recounts, and the button turns off if nothing is
				// left attached.
				handler.post(new Runnable() {
					public void run() {
						hideProgress();
						updateSendButton();
						if (!AppHelper.isBlank(result)) {
							ToastUtils.showToast(appContext, result);
						}
					}
				});
			}
		}).start();
	}

	private RecyclerView setupRecyclerView(View view) {
		RecyclerView recyclerView = view.findViewById(R.id.rlist_envio_de_documento);
		recyclerView.setNestedScrollingEnabled(false);
		recyclerView.setHasFixedSize(false);

		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(appContext);
		recyclerView.setLayoutManager(mLayoutManager);

		return recyclerView;
	}

	private void requestCameraPermission() {
		// Only asks for the permission. Taking the photo afterwards is left to the user.
		ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 100);
	}

	/**
	 * Reads the whole content into memory and base64-encodes it before validating. Only a pdf,
	 * png, jpg or jpeg file under 5 MiB is attached to documento; anything else shows a toast.
	 * Exceptions are printed and nothing changes.
	 */
	private void attachFile(Uri fileUri, String fileName) {
		String idContrato = String.valueOf(documento.getIdContrato());
		String idDoc = String.valueOf(documento.getIdPedidoDocs());

		try {
			InputStream is = appContext.getContentResolver().openInputStream(fileUri);
			byte[] bytes = IOUtils.toByteArray(is);
			// Flag 0 is Base64.DEFAULT, which wraps the output with line breaks.
			String base64 = Base64.encodeToString(bytes, 0);

			String[] supportedFormats = new String[]{"pdf", "png", "jpg", "jpeg"};

			// Only the text after the last dot is compared, ignoring case. "foto.JPG" matches
			// "jpg", and a name without a dot is refused.
			if (ArrayUtils.contains(supportedFormats, StringUtils.lowerCase(StringUtils.substringAfterLast(fileName, ".")))) {
				// 1024 * 1024 * 5 = 5,242,880 bytes, and a file of exactly that size is refused.
				if (bytes.length < (1024 * 1024 * 5)) {

					documento.setNomeArquivo(fileName);
					documento.setArquivobase64(base64);
					documento.setSize(String.valueOf(bytes.length));

					int docIndex = 0;
					docIndex = adapter.indexOfDocument(documento);

					// Atualizar lista
					documento.setStatus("anexado");
					adapter.updateDocument(docIndex, documento);

					updateSendButton();

				} else {
					ToastUtils.showToastRes(appContext, R.string.documentos_nao_compativel);
				}
			} else {
				ToastUtils.showToastRes(appContext, R.string.documentos_nao_compativel);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getActivity().getActionBar() != null) {
			getActivity().getActionBar().setTitle("Enviar Documentos");
		}

		// setupList below reads pedido, so the arguments must carry "pedido".
		if (getArguments() != null) {
			pedido = getArguments().getParcelable("pedido");
		}

		View view = inflater.inflate(R.layout.fragment_envio_de_documentos, container, false);
		setupList(view);

		sendButton = view.findViewById(R.id.btn_fragment_envio_doc_enviar);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendDocuments();
			}
		});

		Button closeButton = view.findViewById(R.id.btn_fragment_envio_doc_fechar);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NavigationActivity.popFragment();
			}
		});

		// Sets the initial button state from documents already attached in the store.
		updateSendButton();
		return view;
	}

	/**
	 * The null check keeps a second call from stacking another dialog. Any failure while showing
	 * it is logged, not thrown.
	 */
	public void showProgress() {
		try {
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.aguarde));
			}
		} catch (Throwable e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	public void hideProgress() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				// Cleared so the next showProgress creates a fresh dialog.
				progressDialog = null;
			}
		} catch (Throwable e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_FILE) {
			if (resultCode == Activity.RESULT_OK) {
				Uri open = data.getData();
				// The display name is taken from the provider, and its extension decides whether
				// attachFile accepts the file.
				String fileName = getFileName(open, OpenableColumns.DISPLAY_NAME);

				try {
					attachFile(open, fileName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (requestCode == REQUEST_CAMERA) {
			if (resultCode == Activity.RESULT_OK) {
				// The camera wrote to the same photo path passed in capturePhoto, so the same
				// content URI is rebuilt. The name comes from the document name with spaces turned
				// into underscores, e.g. "RG frente" becomes "RG_frente.jpeg", which passes the
				// extension check.
				File file = new File(AppHelper.getPhotoPath());
				Uri fileUri = FileProvider.getUriForFile(appContext,
						appContext.getApplicationContext().getPackageName() + ".provider", file);
				try {
					attachFile(fileUri, documento.getNomeDocumento().replaceAll(" ", "_") + ".jpeg");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the requested column from the first row of the provider's metadata, or null when the
	 * query returns no rows.
	 */
	public String getFileName(Uri uri, String coluna) {
		ContentResolver cr = appContext.getContentResolver();
		Cursor metaCursor = cr.query(uri, null, null, null, null);
		if (metaCursor.moveToFirst()) {
			return metaCursor.getString(metaCursor.getColumnIndex(coluna));
		}

		return null;
	}
}
