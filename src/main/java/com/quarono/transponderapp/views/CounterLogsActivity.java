/*
 * Lists stored counter records and lets the user filter them by chip number through a spinner.
 * While visible, it registers the shared RFID receiver for app-internal broadcasts and marks the
 * service as visible. Status records that the receiver turns into Counters are saved to the
 * repository on a background thread, and then the list is reloaded. Each reload reads all counters
 * off the UI thread, rebuilds the spinner from the distinct chip numbers and hands the list to the
 * adapter.
 */
package com.quarono.transponderapp.views;

import app.data.dao.Counter;
import app.logic.ColorRes;
import app.logic.Dialogs;
import app.logic.IdRes;
import app.logic.LayoutRes;
import app.logic.MenuRes;
import app.logic.StringRes;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quarono.transponderapp.nfc.ApduListener;
import com.quarono.transponderapp.nfc.RfidBroadcastReceiver;
import com.quarono.transponderapp.nfc.RfidService;
import com.quarono.transponderapp.db.TransponderRepository;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CounterLogsActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, RfidBroadcastReceiver.RfidReceiverCallback {
	/**
	 * The same shared instance other screens use, obtained in onCreate and pointed back at this
	 * activity in onResume.
	 */
	private RfidBroadcastReceiver rfidReceiver;
	private TransponderAdapter logsAdapter;
	private ArrayAdapter<String> chipSpinnerAdapter;

	/**
	 * Wraps the static header view in the list's view holder so its columns line up with the rows,
	 * fills in the labels and hides the details part.
	 */
	private void styleRow(View rowView) {
		TransponderAdapter.TransponderViewHolder r = new TransponderAdapter.TransponderViewHolder(rowView);
		r.itemView.setBackgroundResource(ColorRes.headerBackground);
		r.chipNoText.setText(StringRes.headerChipNo);
		r.appTimeText.setText(StringRes.headerDate);
		r.timestampText.setText(StringRes.headerDate);
		r.wakeUpsText.setText(StringRes.headerOpen);
		r.opensText.setText(StringRes.headerClosed);
		r.closesText.setText(StringRes.headerTamper);
		r.firmwareText.setText(StringRes.headerStatus);
		r.detailsView.setVisibility(View.GONE);
	}

	private void setupViews() {
		RecyclerView lv = findViewById(IdRes.counterLogsList);
		lv.setAdapter(logsAdapter = new TransponderAdapter());
		lv.setLayoutManager(new LinearLayoutManager(getApplication()));
		Spinner spinnerChip = findViewById(IdRes.chipSpinner);
		spinnerChip.setOnItemSelectedListener(this);
		chipSpinnerAdapter = new ArrayAdapter<>(getApplication(), android.R.layout.simple_spinner_item);
		chipSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerChip.setAdapter(chipSpinnerAdapter);
		// The first entry is a placeholder: onItemSelected treats any entry shorter than 12
		// characters as no filter, so selecting "<chipNo>" (8 characters) shows all logs.
		chipSpinnerAdapter.add("<chipNo>");
		styleRow(findViewById(IdRes.counterLogsHeader));
	}

	private void reloadLogs() {
		// Each call gets its own executor, and shutdown after submitting lets its thread end once
		// the single task finishes.
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(() -> {
			List<Counter> lst = TransponderRepository.getInstance(getApplication()).getAllCounters();
			// Each reload builds its own set, so only chip numbers of stored logs are offered.
			final Set<String> chipNos = new HashSet<>();
			for (Counter c : lst) {
				// The set drops duplicates, but HashSet order is unspecified, so the spinner order
				// may change between reloads.
				chipNos.add(c.getChipNo());
			}
			final String[] nos = chipNos.toArray(new String[0]);
			runOnUiThread(() -> {
				// Clearing also removes the placeholder, so it is re-added first to keep position
				// 0 meaning no filter.
				chipSpinnerAdapter.clear();
				chipSpinnerAdapter.add("<chipNo>");
				chipSpinnerAdapter.addAll(nos);
				chipSpinnerAdapter.notifyDataSetChanged();
				logsAdapter.setItems(lst);
				logsAdapter.notifyDataSetChanged();
			});
		});
		executor.shutdown();
	}

	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * Causes need no action on this screen; only status records reach the logs, through
	 * onRenneTec.
	 */
	@Override
	public void onCause(ApduListener.EndCause cause) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EdgeToEdge.enable(this);
		setContentView(LayoutRes.activityCounterLogs);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(IdRes.counterLogsMain), (v, insets) -> {
			Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
			return insets;
		});

		// The receiver is a shared singleton, so this also makes this activity its listener until
		// another screen takes it.
		rfidReceiver = RfidBroadcastReceiver.forListener(this);
		setupViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuRes.counterLogsMenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		String chipNo = chipSpinnerAdapter.getItem(position);
		// Entries shorter than 12 characters, such as the placeholder, clear the filter instead of
		// applying it.
		if (chipNo != null && chipNo.length() >= 12) {
			logsAdapter.setFilterText(chipNo);
		} else {
			logsAdapter.setFilterText(null);
		}
		logsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
		logsAdapter.setFilterText(null);
		logsAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (IdRes.menuDelete == item.getItemId()) {
			// The list is reloaded when the dialog's action runs, so deleted entries disappear.
			Dialogs.showDeleteConfirm(this, () -> reloadLogs());
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		RfidService.setAppVisible(false);
		// Mirrors onResume, which registers the receiver each time the screen becomes visible.
		unregisterReceiver(rfidReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		reloadLogs();
		try {
			// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
			ContextCompat.registerReceiver(this, rfidReceiver,
				new IntentFilter("com.quarono.transponderapp.rfidEvent"),
				ContextCompat.RECEIVER_NOT_EXPORTED);
		} catch (Exception e) {
			e.printStackTrace();
		}
		RfidService.setAppVisible(true);
		// Reclaims the shared receiver in case another screen set its listener while this one was
		// paused.
		rfidReceiver.setListener(this);
	}

	/**
	 * Called on the main thread by the receiver; the database write runs on a background thread,
	 * and reloadLogs then queues its own read and UI update.
	 */
	@Override
	public void onRenneTec(Counter data) {
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(() -> {
			TransponderRepository.getInstance(getApplication()).saveCounters(data);
			reloadLogs();
		});
		executor.shutdown();
	}
}
