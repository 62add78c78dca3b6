/*
 * Draws timeline messages with the author photo, text, an attachment icon or inline image, and a
 * like counter, and handles attachment clicks and like toggles. getView rebinds every listener to
 * the row's current message, so recycled rows act on the right item. A like is applied to the
 * model at once. LikeTask then confirms it on a worker thread, and LikeResultUpdater, posted back
 * through a Handler, reverts it on failure and re-enables the button.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.Mensagem;

import app.client.SalesFragment;
import app.util.AppHelper;
import app.sync.WebService;

import br.newm.afvconsorcio.app.NavigationActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import app.ui.ToastUtils;
import androidx.core.content.ContextCompat;

import java.util.List;

public class TimelineAdapter extends ArrayAdapter<Mensagem> {

	private LayoutInflater inflater;


	public TimelineAdapter(final Context context) {
		super(context, 0);

		inflater = LayoutInflater.from(context);
	}


	/**
	 * Replaces all messages; null leaves the list empty.
	 */
	public void setItems(final List<Mensagem> mensagens) {
		clear();

		if (mensagens != null)
		{
			addAll(mensagens);
		}
	}


	@Override
	public View getView(final int position, View view, final ViewGroup viewGroup) {
		TimelineHolder holder;

		if (view == null)
		{
			view = inflater.inflate(R.layout.adapter_timeline, viewGroup, false);

			holder = new TimelineHolder();
			holder.profileImage	= view.findViewById(R.id.adapter_timeline_profile);
			holder.title		= view.findViewById(R.id.adapter_timeline_title);
			holder.subtitle		= view.findViewById(R.id.adapter_timeline_subtitle);
			holder.iconWrapper	= view.findViewById(R.id.adapter_timeline_icon_wrapper);
			holder.icon			= view.findViewById(R.id.adapter_timeline_icon);
			holder.iconText		= view.findViewById(R.id.adapter_timeline_icon_text);
			holder.text			= view.findViewById(R.id.adapter_timeline_text);
			holder.likeText		= view.findViewById(R.id.adapter_timeline_like_text);
			holder.likeButton	= view.findViewById(R.id.adapter_timeline_like_btn);
			holder.likeWrapper	= view.findViewById(R.id.adapter_timeline_ln_like);
			holder.inlineImage	= view.findViewById(R.id.adapter_timeline_imagem_inline);
			holder.progressBar	= view.findViewById(R.id.progress_imagem_timeline_inline);

			view.setTag(holder);
		}
		else
		{
			holder = (TimelineHolder) view.getTag();
		}

		final Mensagem item = getItem(position);

		if (item.getFoto() != null)
		{
			// The photo bytes are decoded on every bind with no cache; undecodable bytes give a
			// null bitmap, which clears the image.
			final Bitmap blob = BitmapFactory.decodeByteArray(item.getFoto(), 0, item.getFoto().length);

			holder.profileImage.setImageBitmap(blob);
		}
		else
		{
			holder.profileImage.setImageResource(R.drawable.icon_profile);
		}

		holder.title.setText(item.getNome());
		holder.subtitle.setText(item.getData_hora());

		// A null or empty type hides the icon. Any other type shows one, and unknown types get the
		// generic file icon.
		if (AppHelper.nullToEmpty(item.getTipo()).isEmpty())
		{
			holder.iconWrapper.setVisibility(View.GONE);
		}
		else
		{
			holder.iconWrapper.setVisibility(View.VISIBLE);
			holder.icon.setImageResource(iconForType(item.getTipo()));
		}

		// Images show inline instead of as an icon, so the wrapper made visible above is hidden
		// again.
		if ("img".equals(item.getTipo()))
		{
			holder.iconWrapper.setVisibility(View.GONE);

			DisplayImageOptions options;

			// Caches in memory and on disk, honors EXIF orientation, and decodes as RGB_565, which
			// takes two bytes per pixel against four for ARGB_8888. The file icon shows while
			// loading and on failure.
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.icon_file)
					.showImageOnFail(R.drawable.icon_file)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();

			final TimelineHolder viewHolder = holder;
			// Same download address that openAttachment builds, keyed by message id; for example,
			// message 42 gives download.php?id=42.
			final String imageUri	= WebService.getHost() + "/../Sistema/timeline/acoes/download.php?id="
			                          + item.getId_mensagem();
			// When the loader has not been initialized, nothing is loaded and no click is
			// attached.
			if (ImageLoader.getInstance().isInited())
			{
				ImageLoader.getInstance().displayImage(imageUri, holder.inlineImage, options,
				                                       new SimpleImageLoadingListener() {
					                                       @Override
					                                       public void onLoadingStarted(String imageUri, View view) {
							                                       viewHolder.progressBar.setVisibility(View.VISIBLE);
							                                       viewHolder.inlineImage.setVisibility(View.GONE);
						                                       }


						                                       @Override
						                                       public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							                                       viewHolder.progressBar.setVisibility(View.GONE);
							                                       viewHolder.inlineImage.setVisibility(View.GONE);
						                                       }


						                                       @Override
						                                       public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							                                       viewHolder.progressBar.setVisibility(View.GONE);
							                                       viewHolder.inlineImage.setVisibility(View.VISIBLE);
						                                       }
					                                       }
				);

				holder.inlineImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						openAttachment(item);
					}
				});
			}
		}
		else
		{
			// Non-image rows hide both views, clearing whatever a recycled image row showed.
			holder.progressBar.setVisibility(View.GONE);
			holder.inlineImage.setVisibility(View.GONE);
		}

		// Rebound on each bind, so the click opens this row's message and not one from a previous
		// use of the view.
		holder.iconWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				openAttachment(item);
			}
		});

		holder.iconText.setVisibility(View.VISIBLE);
		holder.likeWrapper.setVisibility(View.VISIBLE);
		holder.text.setText(item.getTexto());

		final int likes = item.getLikes();

		if (likes > 0)
		{
			// For example, 1 gives 1 pessoa curtiu isso and 3 gives 3 pessoas curtiram isso; zero
			// or fewer gives empty text.
			holder.likeText.setText(likes + (likes > 1 ? " pessoas curtiram isso" : " pessoa curtiu isso"));
		}
		else
		{
			holder.likeText.setText("");
		}

		// A liked message shows the button's own colors; a message not liked tints the button
		// grey.
		if (item.isLiked())
		{
			holder.likeButton.clearColorFilter();
		}
		else
		{
			holder.likeButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.cinza));
		}


		holder.likeButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View view) { toggleLike(item, view); }
		});

		return view;
	}


	/**
	 * Takes one of three routes. docs opens a SalesFragment with empty arguments inside the app. A
	 * message without a link opens its download address in a browser, with the session cookie
	 * passed as a header. Otherwise the link itself opens. Any exception, such as a malformed
	 * address or no app for the intent, ends in a Link inválido toast.
	 */
	private void openAttachment(final Mensagem item) {
		try
		{
			Intent intent;

			if (item.getTipo().equals("docs"))
			{
				final SalesFragment fragment	= new SalesFragment();
				final Bundle bundle				= new Bundle();

				NavigationActivity.addFragmentWithArgs(fragment, bundle);
				NavigationActivity.replaceFragment(fragment);
			}
			else
			{
				if (AppHelper.nullToEmpty(item.getLink()).isEmpty())
				{
					intent		= new Intent(Intent.ACTION_VIEW,
							Uri.parse(WebService.getHost() + "/../Sistema/timeline/acoes/download.php?id="
							          + item.getId_mensagem()));
					final Bundle bundle	= new Bundle();

					// The cookie goes in the EXTRA_HEADERS bundle, so the browser request can
					// carry the app's session.
					bundle.putString("Cookie", WebService.sessionCookie);
					intent.putExtra(Browser.EXTRA_HEADERS, bundle);
				}
				else
				{
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink()));
				}

				getContext().startActivity(intent);
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			ToastUtils.show(getContext(), "Link inválido");
		}
	}


	/**
	 * Maps a type code to its icon; unknown codes, for example zip, fall back to the generic file
	 * icon.
	 */
	private int iconForType(final String type) {
		switch (type)
		{
			case "pdf": return R.drawable.icon_pdf;
			case "doc": return R.drawable.icon_doc;
			case "img": return R.drawable.icon_foto;
			case "vid": return R.drawable.icon_video;
			case "docs": return R.drawable.icon_acesso;
			case "venda": return R.drawable.icon_venda;
			default: return R.drawable.icon_file;
		}
	}


	/**
	 * Works optimistically. It flips the flag and redraws before the request, then disables the
	 * tapped button until LikeResultUpdater re-enables it, which blocks a second request from that
	 * view meanwhile. The Handler binds to the calling thread's looper, here the UI thread of the
	 * click, so the result is applied there.
	 */
	private void toggleLike(final Mensagem message, final View view) {
		final boolean liked = !message.isLiked();

		message.setLiked(liked);
		notifyDataSetChanged();
		view.setEnabled(false);

		final Handler handler = new Handler();
		new Thread(new LikeTask(this, message, liked, handler, view)).start();
	}


	private static class TimelineHolder {
		ImageView		profileImage;
		TextView		title;
		TextView		subtitle;
		View			iconWrapper;
		ImageView		icon;
		TextView		iconText;
		TextView		text;
		TextView		likeText;
		ImageButton		likeButton;
		View			likeWrapper;
		ImageView		inlineImage;
		ProgressBar		progressBar;
	}
}
