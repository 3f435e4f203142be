package com.lorlemex.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.TextView;

import com.lorlemex.R;
import com.lorlemex.activity.base.MintBaseActivity;
import com.lorlemex.dao.AdviceDao;
import com.lorlemex.dto.AdviceDTO;
import com.lorlemex.service.MintAdviceService;
import com.lorlemex.util.AdviceCollection;
import com.lorlemex.util.MintOmnitureTrackingUtility;
import com.lorlemex.util.RealViewSwitcher;
import com.omniture.android.AppMeasurement;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity to display a given Advice object.
 */
public class MintAdviceDetailActivity extends MintBaseActivity implements
		OnClickListener, RealViewSwitcher.OnScreenSwitchListener, OnTouchListener {

	private AdviceCollection mCollectionMgr;
	private RealViewSwitcher mAdviceSwitcher;

	/**
	 * Tracks a click on the current advice and opens its offer link. http and https links open a
	 * view intent and phone or tel links place a call. aarki, mailto and any other scheme open
	 * nothing.
	 */
	private void adviceOfferClick() {
		AdviceDTO adviceDTO = mCollectionMgr.getCurrentAdviceDTO();

		List<AdviceDTO> arlAdviceDTOs = new ArrayList<AdviceDTO>();
		arlAdviceDTOs.add(adviceDTO);
		MintAdviceService.trackAdvice(this, arlAdviceDTOs,
				MintAdviceService.kAdviceClickEventType);

		// The second link is used only when the first is absent. With neither link, only the click
		// event above is sent.
		URI offerLink = adviceDTO.getOfferLink();
		if (offerLink == null) {
			offerLink = adviceDTO.getOfferLink2();
		}

		if (offerLink != null) {
			// Products string with an empty category and quantity 1, e.g. offer id 123 gives
			// ";123;1".
			String productId = ";"
					+ Long.toString(mCollectionMgr.getCurrentAdviceOfferId())
					+ ";1";

			AppMeasurement offerMeasureView = MintOmnitureTrackingUtility
					.initializeAppMeasurement(this, "advice offer clicked");
			offerMeasureView.events = "event28,event29";
			offerMeasureView.products = productId;
			MintOmnitureTrackingUtility.track(offerMeasureView);

			offerMeasureView = MintOmnitureTrackingUtility
					.initializeAppMeasurement(this, "advice offer");
			offerMeasureView.events = "event28,event29";
			offerMeasureView.products = productId;

			// cache action type until we set the link
			String actionType = "o";
			String linkName = "offerclick";

			String viewName = "android_"
					+ Long.toString(mCollectionMgr.getCurrentAdviceOfferId());
			offerMeasureView.eVar6 = viewName;
			offerMeasureView.prop6 = viewName;

			// Only these variables and the events set above go out with the link call.
			String var = "prop2,eVar2,prop3,eVar3,prop4,eVar4,prop6,eVar6,prop15,eVar15,prop26,eVar26,prop43,eVar43,events,products";
			offerMeasureView.linkTrackVars = var;
			offerMeasureView.linkTrackEvents = offerMeasureView.events;
			offerMeasureView.trackLink(null, actionType, linkName);

			// Get url protocol scheme name
			String scheme = offerLink.getScheme();
			if (!TextUtils.isEmpty(scheme)) {
				if ((scheme.equalsIgnoreCase("http"))
						|| (scheme.equalsIgnoreCase("https"))) {
					Intent webIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(offerLink.toString()));
					startActivity(webIntent);
				} else if (scheme.equalsIgnoreCase("aarki")) {
					// Nothing is done for this scheme.
				} else if (scheme.equalsIgnoreCase("phone")
						|| scheme.equalsIgnoreCase("tel")) {
					// Change the phone scheme to tel, which is what
					// Android dials with.
					if (scheme.equalsIgnoreCase("phone")) {
						// Only the scheme, in any case, is swapped, e.g. "PHONE:5551234" becomes
						// "tel:5551234".
						offerLink = URI.create("tel" + offerLink.toString().substring(
								scheme.length()));
					}

					Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri
							.parse(offerLink.toString()));
					this.startActivity(phoneIntent);
				} else if (scheme.equalsIgnoreCase("mailto")) {
					// Nothing is done for mailto links.
				}
			}
		}
	}

	/**
	 * Removes the current advice from the list and the switcher at once. The server dismissal and
	 * the database delete then run on a background thread.
	 */
	private void deleteAdvice() {
		final AdviceDTO dto = mCollectionMgr.getCurrentAdviceDTO();

		AppMeasurement measureView = MintOmnitureTrackingUtility
				.initializeAppMeasurement(this, "advice deleted");
		measureView.events = "event46";
		measureView.products = ";adv" + dto.getHeadline();
		MintOmnitureTrackingUtility.track(measureView);
		// Remove the object from the backing store and from the flipper
		List<AdviceDTO> arlAdvices = mCollectionMgr.getAdviceList();
		arlAdvices.remove(dto);
		// Rebuild the cached cards on the next attach, so the removed one is not added back.
		mCollectionMgr.onAdviceChanged(arlAdvices);
		mCollectionMgr.notifyCollectionChanges();

		// The index still points at the removed screen. The view moves to the one before it, or
		// stays at 0 when the first advice was removed, e.g. deleting index 3 shows index 2.
		int toShow = mCollectionMgr.getCurrentIndex();
		mAdviceSwitcher.removeViewAt(toShow);
		toShow = toShow == 0 ? 0 : (toShow - 1);
		mCollectionMgr.setCurrentIndex(toShow);

		// Update the ui elements whether we have any advices left or not
		if (arlAdvices.size() == 0) {
			// With no advice left there is nothing to show, so the screen closes.
			finish();
		} else {
			mAdviceSwitcher.setCurrentScreen(toShow);
			// null marks this as a delete, so the new offer is tracked even though the index was
			// already set above.
			onScreenSwitched(toShow, null);
		}

		// Spawn off a thread
		Thread t = new Thread(new Runnable() {
			public void run() {
				// Send an update to the server
				MintAdviceService.dismissAdvice(
						MintAdviceDetailActivity.this, dto);

				List<AdviceDTO> listDtos = new ArrayList<AdviceDTO>();
				listDtos.add(dto);
				AdviceDao.deleteAdvice(listDtos,
						MintAdviceDetailActivity.this);
			}
		});
		t.start();
	}

	private void highlightView(View v, boolean isPressed) {
		// -1 means the view has no drawable pair here, and its background is left unchanged.
		int idDrawable = -1;

		switch (v.getId()) {
		case R.id.advicePreviousButton:
			idDrawable = isPressed ? R.drawable.andr_icon_back_presssed
					: R.drawable.andr_icon_back_normal;
			break;
		case R.id.adviceDeleteButton:
			idDrawable = isPressed ? R.drawable.andr_icon_trash_pressed
					: R.drawable.andr_icon_trash_normal;
			break;
		case R.id.adviceForwardButton:
			idDrawable = isPressed ? R.drawable.andr_icon_forward_pressed
					: R.drawable.andr_icon_forward_normal;
			break;
		case R.id.adviceButton:
			idDrawable = isPressed ? R.drawable.andr_advice_primarybutton_pressed
					: R.drawable.andr_advice_primarybutton_normal;
			break;
		}

		if (idDrawable != -1) {
			v.setBackgroundDrawable(getResources().getDrawable(idDrawable));
		}
	}

	/**
	 * Marks the advice viewed in memory right away. The database update and the server event run
	 * off the main thread.
	 */
	private void markAsViewed() {
		final AdviceDTO dto = mCollectionMgr.getCurrentAdviceDTO();
		dto.setViewed(true);

		Thread t = new Thread(new Runnable() {
			public void run() {
				List<AdviceDTO> listDTOs = new ArrayList<AdviceDTO>();
				listDTOs.add(dto);

				AdviceDao.updateAdvice(listDTOs,
						MintAdviceDetailActivity.this);
				// Send an update to the server
				MintAdviceService.trackAdvice(
						MintAdviceDetailActivity.this, listDTOs,
						MintAdviceService.kAdviceDetailsViewedEventType);
			}
		});
		t.start();
	}

	/*
	 * Called when the flipper view has been switched. Hooks up the advice
	 * button of the current screen and loads its html.
	 */
	private void onViewSwitched() {
		View detailView = mAdviceSwitcher.getCurrentScreen();
		View advicebutton = detailView.findViewById(R.id.adviceButton);
		setupListeners(advicebutton);
		mCollectionMgr.doLoadHtmlData(detailView);
	}

	private void setupListeners(View v) {
		v.setOnClickListener(this);
		v.setOnTouchListener(this);
	}

	private void trackAdviceInOmniture() {

		AppMeasurement measureView = MintOmnitureTrackingUtility
				.initializeAppMeasurement(this, "advice offer");
		// products structure: category;;quantity;price;events;
		StringBuilder s = new StringBuilder(";");
		s.append(mCollectionMgr.getCurrentAdviceOfferId());
		s.append(";1");
		String products = s.toString();

		measureView.events = "prodview,event30";
		measureView.products = products;
		MintOmnitureTrackingUtility.track(measureView);
	}

	private void updateScreenUI() {
		TextView tvNumbers = (TextView) findViewById(R.id.numbersText);
		int toShow = mCollectionMgr.getCurrentIndex();
		int count = mCollectionMgr.getAdviceCount();
		// Shown one-based, e.g. index 0 of 5 reads "1 of 5".
		tvNumbers.setText((toShow + 1) + " of " + count);

		// Don't let them click next or previous at the ends.
		View previousView = findViewById(R.id.advicePreviousButton);
		View nextView = findViewById(R.id.adviceForwardButton);
		// First, reset to default state
		previousView.setEnabled(true);
		nextView.setEnabled(true);
		highlightView(previousView, false);
		highlightView(nextView, false);
		// Next, disable the buttons at the ends
		if (toShow == 0) {
			previousView.setEnabled(false);
			highlightView(previousView, true);
		}
		if (toShow == (count - 1)) {
			nextView.setEnabled(false);
			highlightView(nextView, true);
		}
	}

	public void onClick(View v) {
		int toShow = mCollectionMgr.getCurrentIndex();
		switch (v.getId()) {
		case R.id.advicePreviousButton:
			// The buttons are disabled at the ends, so toShow - 1 and toShow + 1 stay in range.
			mAdviceSwitcher.setCurrentScreen(toShow - 1);
			onScreenSwitched(toShow - 1, false);
			break;

		case R.id.adviceDeleteButton:
			deleteAdvice();
			break;

		case R.id.adviceForwardButton:
			mAdviceSwitcher.setCurrentScreen(toShow + 1);
			onScreenSwitched(toShow + 1, false);
			break;
		case R.id.adviceButton:
			this.adviceOfferClick();
			break;
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCollectionMgr = AdviceCollection.getInstance(this);
		setContentView(R.layout.advice_detail_flipper);

		// Get the view from the xml file
		setupListeners(findViewById(R.id.advicePreviousButton));
		setupListeners(findViewById(R.id.adviceForwardButton));
		setupListeners(findViewById(R.id.adviceDeleteButton));
		updateScreenUI();
		markAsViewed();
		mAdviceSwitcher = (RealViewSwitcher) findViewById(R.id.adviceFlipper);
		mAdviceSwitcher.setOnScreenSwitchListener(this);
	}

	protected void onPause() {
		super.onPause();
		// Blow away the current views here and lazily create again when onResume is called
		mAdviceSwitcher.removeAllViews();
	}

	protected void onResume() {
		super.onResume();
		// Well, we're now on a new advice offer
		trackAdviceInOmniture();
		AdviceCollection.getInstance(this).onDetailScreenAttached(
				mAdviceSwitcher);
		onViewSwitched();
	}

	/**
	 * Switches reported by the switcher always count as swipes.
	 */
	public void onScreenSwitched(int screen) {
		onScreenSwitched(screen, true);
	}

	/**
	 * Called when we're switching from one screen to the next.
	 * 
	 * @param screen
	 *            the index of the screen now shown
	 * @param isSwipe
	 *            true for a swipe, false for a button press, null after a
	 *            delete
	 */
	public void onScreenSwitched(int screen, Boolean isSwipe) {
		// Compared before setCurrentIndex, so switching to the same screen is not tracked as a new
		// offer.
		boolean offerChanged = mCollectionMgr.getCurrentIndex() != screen;
		mCollectionMgr.setCurrentIndex(screen);
		onViewSwitched();
		updateScreenUI();
		markAsViewed();

		// Well, we're now on a new advice offer
		if (isSwipe == null || offerChanged) {
			trackAdviceInOmniture();
		}

		// Track how the user moved to the new offer
		if (isSwipe != null && offerChanged) {
			String viewName = isSwipe ? "advice swiped" : "advice scrolled";
			MintOmnitureTrackingUtility
					.track(MintOmnitureTrackingUtility
							.initializeAppMeasurement(this, viewName));
		}
	}

	/**
	 * Always returns false, so the event is not consumed and the click listener still gets the
	 * tap.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			highlightView(v, true);
		} else if (action == MotionEvent.ACTION_CANCEL
				|| action == MotionEvent.ACTION_UP) {
			highlightView(v, false);
			return false;
		}

		return false;
	}

	@Override
	public void refreshActivity() {
	}
}
