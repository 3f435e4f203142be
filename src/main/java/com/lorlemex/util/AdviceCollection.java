/*
 * Keeps one process-wide list of advice items, the index of the advice being shown, a set of
 * change listeners and a cache of inflated detail views, one per advice. onAdviceChanged swaps in
 * a new list and only marks the views stale. The views are rebuilt on the next
 * onDetailScreenAttached, which then adds them all to the switcher and jumps to mCurrentIndex;
 * onDetailScreenDetached takes them off again. Each detail WebView carries its HTML in its tag
 * until doLoadHtmlData loads it once. Listeners run only when notifyCollectionChanges is called.
 */
package com.lorlemex.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlemex.R;
import com.lorlemex.dto.AdviceDTO;

import java.util.ArrayList;
import java.util.List;

public class AdviceCollection {
  /**
   * Created on the first getInstance call; later calls return the same object whatever context
   * they pass.
   */
  private static AdviceCollection mInstance = null;

  /**
   * Replaced rather than copied by onAdviceChanged, so the list object the caller passed in is the
   * one held here.
   */
  private List<AdviceDTO> mAdviceList;
  
  /**
   * Not range-checked when set; it indexes both mAdviceList and the cached views, which share
   * positions.
   */
  private int mCurrentIndex = 0;

  /**
   * Changed only through setAdvicesChanged; onAdviceChanged leaves it as it is.
   */
  private boolean mAdvicesChanged;

  private List<CollectionChangedListener> mChangeListeners;

  public interface CollectionChangedListener {
    public abstract void onCollectionChanged();
  }

  /**
   * Starts false, so until onAdviceChanged runs an attach adds no views.
   */
  private boolean mNeedToPopulateViews;

  private List<View> mAdviceViews;

  private Context mContext;

  private AdviceCollection(Context context) {
    mChangeListeners = new ArrayList<CollectionChangedListener>();
    mAdviceViews = new ArrayList<View>();
    mAdviceList = new ArrayList<AdviceDTO>();
    // Use the application context to avoid leaks
    mContext = context.getApplicationContext();
  }

  /**
   * Holding the class lock makes concurrent first calls build a single instance.
   */
  public static AdviceCollection getInstance(Context context) {
    synchronized (AdviceCollection.class) {
      if (mInstance == null) {
        mInstance = new AdviceCollection(context);
      }
      return mInstance;
    }
  }

  /**
   * Views are built in list order, so the view at position i shows the advice at position i.
   */
  private void populateViews() {
    if (mContext != null) {
      mAdviceViews.clear();
      LayoutInflater inflater = LayoutInflater.from(mContext);
      for (int i = 0; i < mAdviceList.size(); i++) {
        // With a null root the view is inflated unattached, ready to be added to the switcher
        // later.
        View view = inflater.inflate(R.layout.advicedetail, null);
        setupDetailView(view, mAdviceList.get(i));
        mAdviceViews.add(view);
      }
    }
  }

  private void setupDetailView(View detailView, AdviceDTO dto) {
    TextView headline = (TextView) detailView.findViewById(R.id.adviceHeadline);
    headline.setText(dto.getHeadline());

    ImageView logo = (ImageView) detailView.findViewById(R.id.adviceIcon);
    logo.setImageDrawable(MintUtils.imageFromUrl(dto.getLargeImageUrl()));

    WebView htmlView = (WebView) detailView.findViewById(R.id.adviceBody);
    htmlView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    StringBuilder builder = new StringBuilder();
    // Wraps the advice body in a full HTML page with inline styling; the body text is inserted as
    // it is.
    builder
        .append("<html><head>")
        .append(
            "<style type=\"text/css\"> * { font-family: \"Helvetica Neue\", HelveticaNeue, Helvetica; font-size: 15px; line-height: 18px; margin: 0; }"
            +
            " a { text-decoration: none; font-weight: bold; color: #115ba6; } body { background-color:#E6E6E6}</style> ")
        .append(
            "<script type=\"text/javascript\"> document.ontouchmove = function(e){ } </script>")
        .append("</head><body>").append(dto.getBody()).append("</body></html>");

    // The html is kept in the tag and loaded later by doLoadHtmlData
    htmlView.setTag(builder.toString());

    String callToAction = dto.getCallToAction();

    TextView buttonText = (TextView) detailView.findViewById(R.id.adviceButtonTitle);
    buttonText.setText(callToAction);
  }

  public void addCollectionChangeListener(CollectionChangedListener listener) {
    mChangeListeners.add(listener);
  }

  public void removeCollectionChangeListener(CollectionChangedListener listener) {
    mChangeListeners.remove(listener);
  }

  public void doLoadHtmlData(View view) {
    View htmlView = view.findViewById(R.id.adviceBody);
    if (htmlView != null) {
      WebView webView = (WebView) htmlView;
      String data = (String) webView.getTag();
      if (data != null) {
        webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
        // We must empty the data now, if we don't when we recycle it will load the html view again
        webView.setTag(null);
      }
    }
  }

  public boolean getAdviceChanged() {
    return mAdvicesChanged;
  }

  public int getAdviceCount() {
    return mAdviceList.size();
  }

  public List<AdviceDTO> getAdviceList() {
    return mAdviceList;
  }

  /**
   * Throws IndexOutOfBoundsException when the list is empty or mCurrentIndex is outside it.
   */
  public AdviceDTO getCurrentAdviceDTO() {
    return mAdviceList.get(mCurrentIndex);
  }

  public long getCurrentAdviceOfferId() {
   return getCurrentAdviceDTO().getOfferId();
  }

  public int getCurrentIndex() {
    return mCurrentIndex;
  }

  public void notifyCollectionChanges() {
    // A listener that adds or removes listeners during this loop makes the list iterator throw
    // ConcurrentModificationException.
    for (CollectionChangedListener listener : mChangeListeners) {
      listener.onCollectionChanged();
    }
  }

  public void onAdviceChanged(List<AdviceDTO> allAdvice) {
    mAdviceList = allAdvice;
    // Set the flag so next time the user opens the detail screen we repopulate
    mNeedToPopulateViews = true;
  }

  /**
   * The cached views are added every time. A view can have only one parent, so each attach must be
   * matched by onDetailScreenDetached before the next one.
   */
  public void onDetailScreenAttached(RealViewSwitcher viewSwitcher) {
    // With a null switcher nothing happens and the stale flag stays set, so the rebuild waits for
    // a real attach.
    if (viewSwitcher != null) {
      if (mNeedToPopulateViews) {
        populateViews();
        mNeedToPopulateViews = false;
      }

      for (View view : mAdviceViews) {
        viewSwitcher.addView(view);
      }
      // This works because view positions match advice positions; for example, index 2 shows the
      // third advice.
      viewSwitcher.setCurrentScreen(mCurrentIndex);
    }

  }

  public void onDetailScreenDetached(RealViewSwitcher viewSwitcher) {
    if (viewSwitcher != null) {
      viewSwitcher.removeAllViews();
    }
  }

  public void setAdvicesChanged(boolean doSetAdviceChanged) {
    mAdvicesChanged = doSetAdviceChanged;
  }

  public void setCurrentIndex(int currentIndex) {
    this.mCurrentIndex = currentIndex;
  }

}
