/*
 * Lists AssemblyModel dates, turning each stored yyyy-MM-dd string into dd/MM/yyyy and hiding the
 * row's date layout when that date is already past. Rows are recycled: a fresh view is inflated
 * from the given layout and its two views are cached in a DateHolder tag, which later calls reuse.
 * setData replaces the whole content.
 */
package adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.AssemblyModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AssembleiaDateAdapter extends ArrayAdapter<AssemblyModel> {

	private static final String TAG = AssembleiaDateAdapter.class.getSimpleName();
	
	private LayoutInflater inflater;
	private int layoutRes;
	private boolean selectionEnabled = false;
	
	public AssembleiaDateAdapter(Context context, int layoutResourceId) {
		super(context, layoutResourceId);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutRes = layoutResourceId;
	}
	
	public boolean isSelectionEnabled() {
		return selectionEnabled;
	}
	
	public void setData(List<AssemblyModel> data) {
		// The old content is dropped first, so a null list leaves the adapter empty.
		clear();
		
		if(data != null) {
			for (int i = 0; i < data.size(); i++) {
				add(data.get(i));
			}
		}
	}
	
	public void setSelectionEnabled(boolean selectionEnabled) {
		this.selectionEnabled = selectionEnabled;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		try {
			DateHolder holder;
			if(convertView == null) {
				convertView = inflater.inflate(layoutRes, parent, false);
				holder = new DateHolder();
				holder.date = convertView.findViewById(R.id.txv_data_assembleia);
				holder.dateLayout = convertView.findViewById(R.id.lyt_linear_data_assembleia);
				convertView.setTag(holder);
			} else {
				holder = (DateHolder) convertView.getTag();
			}
			
			AssemblyModel model = getItem(position);
			SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat targetFormat = new SimpleDateFormat("dd/MM/yyyy");
			String formattedDate = targetFormat.format(originalFormat.parse(model.getData()));
			// Parsing gives midnight of that day, so a string for today already counts as past
			// once the day has begun, e.g. today's 00:00 is before the current time and the layout
			// is hidden.
			if(originalFormat.parse(model.getData()).before(new Date()))
				holder.dateLayout.setVisibility(View.GONE);
			else
				holder.dateLayout.setVisibility(View.VISIBLE);

			holder.date.setText(formattedDate);

		} catch (Exception e) {
			// Any failure, such as a null item or an unparsable date string, is only logged, and
			// the view is returned as far as it was filled.
			Log.e(TAG, e.toString());
		}
		
		return convertView;
	}

	/**
	 * Keeps the found views so findViewById runs once per inflated row.
	 */
	private static class DateHolder {
		TextView date;
		LinearLayout dateLayout;
	}
}
