/*
 * Shows a user's door-opening records grouped by calendar day in an expandable list. onCreate
 * reads a serialized User from the intent extras, builds the views and then starts GetAsyncTask,
 * which fetches records through OpenDoorAPI off the main thread and reports back through
 * OnDataGeted. A failed fetch closes the screen. Otherwise the response's "error" value picks
 * which panel shows, and on 0 decodeJson turns the "data" array's second timestamps into finalMap,
 * keyed by day, which refreshItem copies into finalList for RecordAdapter. Tapping a row toggles
 * whether that day's times are shown.
 */
package com.seltetec.openDoor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apicloud.A6984077859186.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenDoorRecordActivity extends Activity {


	/**
	 * Holds the record list and is shown for result 0; ll_none is the empty-state panel, shown for
	 * result 4 or when no usable timestamp is parsed.
	 */
	private LinearLayout ll_dakajilu;
	private LinearLayout ll_none;
	private RecyclerView rv;

	private User user;
	private RecordAdapter recordAdapter;
	/**
	 * Rows handed to RecordAdapter; the adapter keeps this same list, so it is cleared and
	 * refilled in place rather than replaced.
	 */
	private List<TimeList> finalList;
	/**
	 * Day title mapped to that day's millisecond times; LinkedHashMap keeps days in the order
	 * first inserted, which after sorting is oldest first.
	 */
	private Map<String, List<Long>> finalMap;
	private ProgressDialog progressDialog;
	private OnDataGeted onDataGeted = new OnDataGeted() {
		
		@Override
		public void onDataGeted(int result, JSONObject jsonObject) {
			// -1 means the request failed or its response could not be read, so the screen closes;
			// any other value is the server's "error" field.
			if (result == -1) {
				finish();
			}else {
				setStatus(result);
				
				switch (result) {
				case 0:
					decodeJson(jsonObject);
					break;

				default:
					break;
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without "user" the screen closes before the adapter, views and fetch are set up.
		Bundle extras = getIntent().getExtras();
		try {
			Serializable serializable = extras.getSerializable("user");
			if (serializable == null) {
				finish();
				Toast.makeText(OpenDoorRecordActivity.this, "缺少必要数据", Toast.LENGTH_SHORT).show();
				return;
			}else {
				user = (User) serializable;
			}
		} catch (Exception e) {
			finish();
			Toast.makeText(OpenDoorRecordActivity.this, "缺少必要数据", Toast.LENGTH_SHORT).show();
			return;
		}
		finalMap = new LinkedHashMap<String, List<Long>>();
		finalList = new ArrayList<TimeList>();
		recordAdapter = new RecordAdapter(finalList);
		recordAdapter.setOnHolderItemClickListener(new OnHolderItemClickListener() {
			
			@Override
			public void onHolderItemClick(View v, int position) {
				recordAdapter.setSelected(position);
			}
		});
		// initView must run before initData: it creates progressDialog, which GetAsyncTask shows
		// and dismisses, and it attaches recordAdapter, so the adapter has to exist by then.
		initView();
		initData();
	}

	/**
	 * Hides both panels and then shows at most one: the list for 0, the empty panel for 4; any
	 * other code leaves both hidden.
	 */
	private void setStatus(int result) {
		ll_dakajilu.setVisibility(View.GONE);
		ll_none.setVisibility(View.GONE);
		switch (result) {
		case 0:
			ll_dakajilu.setVisibility(View.VISIBLE);
			break;
		case 4:
			ll_none.setVisibility(View.VISIBLE);
			break;
		}
	}

	
	/**
	 * A missing "data" array leaves the screen as setStatus left it. Entries that are not objects
	 * or lack a numeric "ltime" are skipped, since -1 marks a failed read.
	 */
	private void decodeJson(JSONObject jsonObject) {
		JSONArray jsonArray = null;
		try {
			jsonArray = jsonObject.getJSONArray("data");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (jsonArray != null) {
			List<Long> timeStampList = new ArrayList<Long>();
			for (int i=0;i<jsonArray.length();i++) {
				JSONObject record = null;
				try {
					record = jsonArray.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (record != null) {
					long ltime = -1;
					try {
						ltime = record.getLong("ltime");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (ltime != -1) {
						timeStampList.add(ltime);
					}
				}
			}
			SimpleDateFormat dayFormat = new SimpleDateFormat("M月d日", Locale.CHINA);
			SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE", Locale.CHINA);
			// Sorting before grouping keeps each day's times ascending and makes days enter
			// finalMap oldest first.
			if (timeStampList.size() > 0) {
				Collections.sort(timeStampList);

				finalMap.clear();
				
				
				// group the timestamps (seconds) by day
				for (int i=0;i<timeStampList.size();i++) {
					// ltime is in seconds and Date wants milliseconds. For sorted seconds [a, b,
					// c] with a and b on the same day, the map ends as day(a) -> [a*1000, b*1000]
					// and day(c) -> [c*1000], giving two rows.
					long mill = timeStampList.get(i)*1000;
					Date date = new Date(mill);
					// The key is the day plus two spaces plus the weekday name; it doubles as the
					// row title, and equal keys merge into one row.
					String key = dayFormat.format(date)+"  "+weekdayFormat.format(date);
					List<Long> dayTimes = finalMap.get(key);
					if (dayTimes != null) {
						Log.e("test", "旧的");
						dayTimes.add(mill);
					}else {
						Log.e("test", "新的");
						List<Long> newDayTimes = new ArrayList<Long>();
						newDayTimes.add(mill);
						finalMap.put(key, newDayTimes);
					}
				}
				
				refreshItem();
				
			}else {
				// Records came back but none had a usable ltime, so the empty panel shows even
				// though the result was 0.
				ll_dakajilu.setVisibility(View.GONE);
				ll_none.setVisibility(View.VISIBLE);
			}
		}
	}

	private void refreshItem() {
		Set<String> keys = finalMap.keySet();
		Iterator<String> iterator = keys.iterator();
		// An empty map leaves the old rows on screen. The rows follow the map's insertion order,
		// which is chronological.
		if (finalMap.size() > 0) {
			finalList.clear();
		while (iterator.hasNext()) {
			String key = iterator.next();
			List<Long> times = finalMap.get(key);
			TimeList timeList = new TimeList();
			timeList.setList(times);
			timeList.setTitle(key);
			finalList.add(timeList);
		}
		
		ll_dakajilu.setVisibility(View.VISIBLE);
		ll_none.setVisibility(View.GONE);
		// update also drops the expanded state, since old positions no longer match the rebuilt
		// rows.
		recordAdapter.update();
		}
	}

	private void initData() {
		new GetAsyncTask(user, progressDialog, onDataGeted).execute();
	}

	private void initView() {
		setContentView(R.layout.layout_opendoor_record);
		Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		ll_dakajilu = (LinearLayout) findViewById(R.id.ll_dakajilu);
		ll_none = (LinearLayout) findViewById(R.id.ll_none);
		
		rv = (RecyclerView) findViewById(R.id.rv);
		rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		rv.setAdapter(recordAdapter);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.get_data_ing));
	}
	
	/**
	 * Renders one row per day: a title and, when expanded, that day's times. Expanded state lives
	 * in isSelectMap by position, not in the TimeList.
	 */
	private class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.MyRecordHolder> {

		
		private List<TimeList> timeLists;
		private OnHolderItemClickListener onHolderItemClickListener;
		private SimpleDateFormat sdf;
		private Map<Integer, Boolean> isSelectMap;
		
		public void update(){
			isSelectMap.clear();
			notifyDataSetChanged();
		}
		/**
		 * Toggles the row's expanded flag; a position never tapped counts as collapsed, so the
		 * first tap expands it.
		 */
		public void setSelected(int position) {
			boolean isSelected = false;
			Boolean stored = isSelectMap.get(position);
			if (stored != null) {
				isSelected = stored;
			}
			isSelectMap.remove(position);
			isSelectMap.put(position, !isSelected);
			notifyItemChanged(position);
		}
		
		public RecordAdapter(List<TimeList> timeLists) {
			this.timeLists = timeLists;
			sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
			isSelectMap = new HashMap<Integer, Boolean>();
		}
		
		@Override
		public int getItemCount() {
			return timeLists.size();
		}
		
		@Override
		public void onBindViewHolder(MyRecordHolder holder, int position) {
			
			// Only the first row shows the tv_top header.
			if (position == 0) {
				holder.tv_top.setVisibility(View.VISIBLE);
			}else {
				holder.tv_top.setVisibility(View.GONE);
			}
			
			TimeList timeList = timeLists.get(position);
			List<Long> list = timeList.getList();
			
			holder.tv_time.setText(timeList.getTitle());
			
			StringBuilder stringBuilder = new StringBuilder();
			// Each time is in milliseconds and formatted as HH:mm:ss in the default locale, one
			// per line; a formatted time is never empty, so only the first entry goes without a
			// leading newline.
			for (int i = 0;i<list.size();i++) {
				if (stringBuilder.toString().isEmpty()) {
					stringBuilder.append(sdf.format(new Date(list.get(i))));
				}else {
					stringBuilder.append("\n"+sdf.format(new Date(list.get(i))));
				}
			}
			holder.tv_info.setText(stringBuilder.toString());
			
			boolean isSelected = false;
			Boolean stored = isSelectMap.get(position);
			if (stored != null) {
				isSelected = stored;
			}
			if (isSelected) {
				holder.iv_arrow.setImageResource(R.drawable.signinlist_arrow2);
				holder.ll_info.setVisibility(View.VISIBLE);
			}else {
				holder.iv_arrow.setImageResource(R.drawable.signinlist_arrow1);
				holder.ll_info.setVisibility(View.GONE);
			}
			
			
		}
		
		public class MyRecordHolder extends RecyclerView.ViewHolder{

			public TextView tv_top;
			public TextView tv_time;
			public LinearLayout ll_time;
			public ImageView iv_arrow;
			public LinearLayout ll_info;
			public TextView tv_info;
			public LinearLayout ll_dakajilu;
			
			public MyRecordHolder(View itemView, final OnHolderItemClickListener onHolderItemClickListener) {
				super(itemView);
				tv_top = (TextView) itemView.findViewById(R.id.tv_top);
				ll_time = (LinearLayout) itemView.findViewById(R.id.ll_time);
				iv_arrow = (ImageView) itemView.findViewById(R.id.iv_arrow);
				tv_time = (TextView) itemView.findViewById(R.id.tv_time);
				ll_info = (LinearLayout) itemView.findViewById(R.id.ll_info);
				tv_info = (TextView) itemView.findViewById(R.id.tv_info);
				ll_dakajilu = (LinearLayout) itemView.findViewById(R.id.ll_dakajilu);
				// Taps land on the row's ll_dakajilu, not the whole item view; the listener is the
				// one set on the adapter when the holder is created, which onCreate does before
				// any row exists.
				ll_dakajilu.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (onHolderItemClickListener != null) {
							onHolderItemClickListener.onHolderItemClick(v, getPosition());
						}
					}
				});
			}
		}
		
		@Override
		public MyRecordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_daka_item, parent, false);
			return new MyRecordHolder(view, onHolderItemClickListener);
		}
		
		public void setOnHolderItemClickListener(OnHolderItemClickListener onHolderItemClickListener) {
			this.onHolderItemClickListener=onHolderItemClickListener;
		}
	}
	
	/**
	 * One list row: title is the day key from finalMap and list is that key's millisecond times,
	 * the same list object the map holds.
	 */
	public class TimeList {
		private String title;
		private List<Long> list;
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public List<Long> getList() {
			return list;
		}
		public void setList(List<Long> list) {
			this.list = list;
		}
		
		
	}
	
	/**
	 * Runs the fetch off the main thread. doInBackground returns 0 when the response parsed and
	 * its "error" int was read into status_code, and -1 on any exception, a null result object or
	 * an IO_ERROR status.
	 */
	private class GetAsyncTask extends AsyncTask<Void, Integer, Integer> {
		
		private User user;
		private ProgressDialog progressDialog;
		private OnDataGeted onDataGeted;
		private int status_code = -1;
		private JSONObject jsonObject;
		
		public GetAsyncTask(User user,ProgressDialog progressDialog,OnDataGeted onDataGeted) {
			this.user = user;
			this.progressDialog = progressDialog;
			this.onDataGeted = onDataGeted;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isCancelled()) {
				progressDialog.show();
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (!isCancelled()) {
				// For 0 the callback gets the server's error code, not the task result, so the
				// activity sees 0, 4 or another code.
				if (result.intValue() == 0) {
					onDataGeted.onDataGeted(status_code, jsonObject);
				}else if (result.intValue() == -1) {
					onDataGeted.onDataGeted(-1, null);
				}
				progressDialog.dismiss();
			}
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			OpenDoorAPI api = new OpenDoorAPI(user);
			Integer result = null;
			OpenDoorAPI.ReturnObject openDoorData;
			try {
				openDoorData = api.getOpenDoorData();
				if (openDoorData != null) {
					int status = openDoorData.getStatus();
					if (status == OpenDoorAPI.ReturnObject.OK) {
						String response = (String) openDoorData.getObject();
						// Any parse failure here, or a missing "error" key, is caught below and
						// becomes -1.
						jsonObject = new JSONObject(response);
						if (jsonObject != null) {
							status_code = jsonObject.getInt("error");
							result = 0;
						} else {
							result = -1;
						}
					}else if (status == OpenDoorAPI.ReturnObject.IO_ERROR) {
						result = -1;
					}
				}else {
					result = -1;
				}
			} catch (Exception e) {
				result = -1;
			}
			return result;
		}
		
	}
	
	public interface OnDataGeted {
		public void onDataGeted(int result, JSONObject jsonObject);
	}
	
	public interface OnHolderItemClickListener{
		public void onHolderItemClick(View v,int position);
	}
}
