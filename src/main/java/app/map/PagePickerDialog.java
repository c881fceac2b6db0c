/*
 * Shows a title-less dialog listing allSpots through ResultAdapter. Cancel dismisses the dialog
 * and reports onDone, while picking a row passes that row's tag to onFailure and then dismisses.
 */
package app.map;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.download.ResultAdapter;
import app.guide.data.GuideConfig;
import app.util.StatusCallback;

import com.mellelix.dev3.R;

public class PagePickerDialog extends Dialog implements View.OnClickListener {
	private Button cancelButton;

	protected StatusCallback callback;
	protected RecyclerView pageList;
	protected ResultAdapter adapter;
	protected RecyclerView.LayoutManager layoutManager;

	public PagePickerDialog(Activity context, StatusCallback listener) {
		super(context);
		this.callback = listener;
	}

	public void onClick(View view) {
		if (view.getId() == R.id.cancelButton) {
			// Dismisses before notifying, so the callback runs with the dialog already closing.
			dismiss();
			callback.onDone();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.navigate_picker);

		cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(this);

		// list of pages to pick from
		pageList = (RecyclerView) findViewById(R.id.pageList);
		layoutManager = new LinearLayoutManager(getContext());
		pageList.setLayoutManager(layoutManager);
		// The adapter reads the shared allSpots list, so the rows follow that list's order.
		adapter = new ResultAdapter(GuideConfig.getInstance().allSpots);
		pageList.setAdapter(adapter);
		adapter.setOnItemClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each row's tag must be a String, or this cast throws ClassCastException.
				String name = (String) v.getTag();
				callback.onFailure(name);
				dismiss();
			}
		});

	}
}
