/*
 * Feeds an expandable list of releases. Each group row shows a ReleaseInfo's version and date, and
 * its children are that release's getAtualizacoes strings, one per row. setGroups must be called
 * before the list asks for counts, since every count and lookup reads groups directly.
 */
package adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.ReleaseInfo;

import app.util.AppHelper;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

@SuppressLint("InflateParams")
public class VersionsAdapter extends BaseExpandableListAdapter {


	private List<ReleaseInfo>	groups;
	private LayoutInflater		inflater;
	/**
	 * Day, month and four-digit year with Locale.US, so the digits do not follow the device
	 * locale.
	 */
	private SimpleDateFormat	dateFormat	= new SimpleDateFormat("dd/MM/yyyy", Locale.US);


	public VersionsAdapter(final Context context) {
		inflater	= LayoutInflater.from(context);
	}


	/**
	 * Keeps the list by reference and triggers no redraw by itself.
	 */
	public void setGroups(final List<ReleaseInfo> groups) { this.groups	= groups; }


	@Override
	public Object getChild(final int groupPosition, final int childPosition) {
		return groups.get(groupPosition).getAtualizacoes().get(childPosition);
	}


	@Override
	public long getChildId(final int groupPosition, final int childPosition) {
		// The id comes from the child string's hash, so two equal messages share an id;
		// hasStableIds reports false.
		return getChild(groupPosition, childPosition).hashCode();
	}


	@Override
	public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild,
			View convertView, final ViewGroup parent)
	{
		ChildHolder holder;

		if (convertView == null)
		{
			// Inflated with no parent, so the layout's root parameters are not applied; the lint
			// warning for that is suppressed on the class.
			convertView	= inflater.inflate(R.layout.adapter_child_versoes, null);
			holder		= new ChildHolder();

			holder.messageText	= convertView.findViewById(R.id.adapter_child_versoes_txt_mensagem);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ChildHolder) convertView.getTag();
		}

		// A failed lookup or bind goes to AppHelper.buildErrorResponse with a tag, and the row is
		// still returned, possibly still showing recycled text.
		try
		{
			final String releaseMessage = groups.get(groupPosition).getAtualizacoes().get(childPosition);
			holder.messageText.setText(releaseMessage);
		}
		catch (final Exception e)
		{
			AppHelper.buildErrorResponse("VersoesAdapter CHILD", e);
		}

		return convertView;
	}


	@Override
	public int getChildrenCount(final int groupPosition) {
		return groups.get(groupPosition).getAtualizacoes().size();
	}


	@Override
	public Object getGroup(final int groupPosition) {
		return groups.get(groupPosition);
	}


	@Override
	public int getGroupCount() {
		return groups.size();
	}


	@Override
	public long getGroupId(final int groupPosition) {
		// Positions double as ids, so the ids shift when the list changes.
		return groupPosition;
	}


	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent)
	{
		GroupHolder holder;

		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.adapter_group_versoes, null);
			holder	= new GroupHolder();

			holder.versionText	= convertView.findViewById(R.id.adapter_group_versoes_txt_versao);
			holder.dateText		= convertView.findViewById(R.id.adapter_group_versoes_txt_data);

			convertView.setTag(holder);
		}
		else
		{
			holder = (GroupHolder) convertView.getTag();
		}

		try
		{
			final ReleaseInfo release = groups.get(groupPosition);
			holder.versionText.setText(release.getVersao());
			holder.dateText.setText(dateFormat.format(release.getData()));
		}
		catch (final Exception e)
		{
			AppHelper.buildErrorResponse("VersoesAdapter GROUP", e);
		}

		return convertView;
	}


	@Override
	public boolean hasStableIds() {
		return false;
	}


	@Override
	public boolean isChildSelectable(final int groupPosition, final int childPosition) {
		// Children are display-only and cannot be selected.
		return false;
	}


	private static class ChildHolder {
		private TextView	messageText;
	}



	private static class GroupHolder {
		private TextView	versionText;
		private TextView	dateText;
	}

}
