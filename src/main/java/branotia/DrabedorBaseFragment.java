/*
 * Base fragment for screens that share one session config, restoring it and the session ids from
 * arguments or saved state and offering progress, toolbar, footer and logo helpers. The hosting
 * context must implement ActivityActionHandler. onAttach stores it, onViewCreated registers the
 * fragment with action 1251 and fetches the ImageLoader with 1252, and onDetach clears it. Dialog
 * results arrive through resultHandler, are unpacked by toResultPair and dispatched to onResult.
 * Logo requests are kept in imageRequests so that command 1253 can submit them again.
 */
package branotia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.util.Pair;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.drabedor.android.twofa.R;

import java.util.ArrayList;
import java.util.Iterator;

 /**
  * Subclasses inherit the HostCallback handling through onCommand and onResult.
  */
 public abstract class DrabedorBaseFragment extends Fragment implements HostCallback {
     public static final String TAG = DrabedorBaseFragment.class.getSimpleName() + "-Drabedor";
         /**
          * Read from the CONFIG argument or saved state, and null when neither holds it;
          * onViewCreated checks it before use.
          */
         public TwoFaSession config;
         public String sessionId = null;
         public String globalSessionId = null;
         public String customerId = null;
         public String accessTokenReg = null;
         public String screenName = null;
         public String merchantName = null;
         public ActivityActionHandler activityListener;
         public ImageLoader imageProcessor;
         public PrefStore prefs;
         public String serverUrl;
         public Toolbar toolbar;
         public TextView poweredByView;
         /**
          * -1111 means the layout's own value has not been captured yet. Both baselines go through
          * onSaveInstanceState, so a recreated fragment applies insets to the original sizes, not
          * to already enlarged ones.
          */
         public int originalBottomMargin = -1111;
         public int originalToolbarTopPadding = -1111;
         public AlertDialog confirmDialog;
         /**
          * Holds the AssetRequest objects created by loadLogo. It is created in onCreate and read
          * by onCommand.
          */
         public ArrayList imageRequests;
         public ApiClient apiClient;
         public LoaderManager loaderManager;
         public boolean isDarkMode;
         /**
          * Set when reading preferences in onViewCreated throws; the host hears of it through
          * action 1259.
          */
         public boolean initFailed;
         /**
          * A double tap on the footer opens the image-reset confirmation with request id 3, unless
          * a confirmation is already showing.
          */
         public final DoubleTapListener footerClickListener = new DoubleTapListener() {
             @Override
             public void onDoubleTap(View view) {
                 if(DrabedorBaseFragment.this.confirmDialog == null || !DrabedorBaseFragment.this.confirmDialog.isShowing()) {
                     if(DrabedorBaseFragment.this.getActivity() != null) {
                         DrabedorBaseFragment.this.confirmDialog = DialogHelper.showDialog(DrabedorBaseFragment.this.getActivity(), DrabedorBaseFragment.this.getString(R.string.mk_2fa_confirm_image_reset), DrabedorBaseFragment.this.getString(R.string.mk_2fa_reset_image_preference), DrabedorBaseFragment.this.resultHandler, 3);
                     }

                 }
             }
         };
         /**
          * Adds the top system-bar inset to the toolbar's top padding and the bottom inset to the
          * powered-by bottom margin. Example: an original padding of 8 and a top inset of 24 give
          * a padding of 32 on every pass. setupToolbar must have found both views.
          */
         public OnApplyWindowInsetsListener insetsListener = new OnApplyWindowInsetsListener() {
             @Override
             public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                 Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                 ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) DrabedorBaseFragment.this.poweredByView.getLayoutParams();
                 // Remember the layout's own values once so repeated inset passes don't accumulate
                 if(DrabedorBaseFragment.this.originalBottomMargin == -1111) {
                     DrabedorBaseFragment.this.originalBottomMargin = params.bottomMargin;
                 }

                 if(DrabedorBaseFragment.this.originalToolbarTopPadding == -1111) {
                     DrabedorBaseFragment.this.originalToolbarTopPadding = DrabedorBaseFragment.this.toolbar.getPaddingTop();
                 }

                 int sbHeightTop = systemBars.top;
                 int sbHeightBottom = systemBars.bottom;
                 DrabedorBaseFragment.this.toolbar.setPadding(DrabedorBaseFragment.this.toolbar.getPaddingLeft(), sbHeightTop + DrabedorBaseFragment.this.originalToolbarTopPadding, DrabedorBaseFragment.this.toolbar.getPaddingRight(), DrabedorBaseFragment.this.toolbar.getPaddingBottom());
                 params.bottomMargin = DrabedorBaseFragment.this.originalBottomMargin + sbHeightBottom;
                 DrabedorBaseFragment.this.poweredByView.setLayoutParams(params);
                 // Consuming the insets keeps them from reaching child views, so only these two
                 // adjustments apply.
                 return WindowInsetsCompat.CONSUMED;
             }
         };
     /**
      * Only request id 1 is handled, and only while attached to an activity. The id then passed to
      * onResult comes from the data through toResultPair, not from button.
      */
     public final ResultCallback resultHandler = (button, data) -> {
         if(this.getActivity() != null) {
             if(button == 1) {
                 // Example: button 1 with data Integer 1 becomes the pair (1, null), so
                 // onResult(1, null) closes the activity.
                 Pair result = this.toResultPair(data);
                 this.onResult(result.first != null?((Integer)result.first).intValue():0, result.second);
             }

         }
     };

         public DrabedorBaseFragment() {
         }

         /**
          * Saved state is read after the arguments, so on recreation the restored values replace
          * them. Missing ids default to empty strings.
          */
         @Override
         public void onCreate(Bundle savedInstanceState) {
             super.onCreate(savedInstanceState);
             if(this.getActivity() != null) {
                 this.getActivity().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
             }

             if(this.getArguments() != null) {
                 this.config = (TwoFaSession)this.getArguments().getSerializable("CONFIG");
                 this.sessionId = this.getArguments().getString("session_id", "");
                 this.globalSessionId = this.getArguments().getString("global_session_id", "");
             }

             if(savedInstanceState != null) {
                 this.config = (TwoFaSession)savedInstanceState.getSerializable("CONFIG");
                 this.sessionId = savedInstanceState.getString("session_id", "");
                 this.globalSessionId = savedInstanceState.getString("global_session_id", "");
                 this.originalBottomMargin = savedInstanceState.getInt("existingPoweredByBottomMargin", -1111);
                 this.originalToolbarTopPadding = savedInstanceState.getInt("existingToolbarTopPadding", -1111);
             }

             // Created per instance here, so onCommand and loadLogo depend on onCreate having run.
             this.apiClient = ApiClient.getInstance();
             this.imageRequests = new ArrayList();
             this.loaderManager = LoaderManager.getInstance(this);
         }

         /**
          * Uses the same keys that onCreate reads back, including both inset baselines.
          */
         @Override
         public void onSaveInstanceState(Bundle outState) {
             super.onSaveInstanceState(outState);
             outState.putSerializable("CONFIG", this.config);
             outState.putString("session_id", this.sessionId);
             outState.putString("global_session_id", this.globalSessionId);
             outState.putInt("existingPoweredByBottomMargin", this.originalBottomMargin);
             outState.putInt("existingToolbarTopPadding", this.originalToolbarTopPadding);
         }

         /**
          * Relies on activityListener having been set by onAttach before the two host actions are
          * sent.
          */
         @Override
         public void onViewCreated(final View view, final Bundle savedInstanceState) {
             super.onViewCreated(view, savedInstanceState);
             // isDarkMode is passed into every logo request built by loadLogo.
             int nightModeFlags = this.requireContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
             this.isDarkMode = nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
             this.activityListener.activityAction(1251, this);
             this.imageProcessor = (ImageLoader)this.activityListener.activityAction(1252, null);

             // Preference reads are guarded, so a failure leaves fields partly set and sets
             // initFailed instead of crashing the view.
             try {
                 this.prefs = PrefStore.getInstance(this.getActivity());
                 this.serverUrl = SdkUtils.resolveServerUrl(this.prefs);
                 this.customerId = this.prefs.getString("branotia_customer_id", "");
                 this.accessTokenReg = this.prefs.getString("branotia_mk_accesstoken_reg", "");
                 if(this.config != null) {
                     this.merchantName = this.config.getMerchantName();
                 }

                 // The stored merchant name, passed through trimOrDefault, is used only when the
                 // config gives none.
                 if(SdkUtils.isNullOrBlank(this.merchantName)) {
                     this.merchantName = SdkUtils.trimOrDefault(this.prefs.getString("branotia_merchant_name", " "), "");
                 }
             } catch (Exception e) {
                 this.initFailed = true;
                 // The message starts with code 3011 and tag oVC. The stack trace is appended only
                 // to the copy sent to the host, not to the logged one.
                 String message = String.format("Error Log Code: %s - %s, Message: ", new Object[]{Integer.valueOf(3011), "oVC"}) + e.getMessage();
                 SdkUtils.logChunked(Log.ERROR, TAG, message);
                 if(this.activityListener != null) {
                     message = message + Log.getStackTraceString(e);
                     this.activityListener.activityAction(1259, new String[]{ message, "BF_OVC", "VIEW_INITIALIZATION_FAILED"});
                 }
             }

         }

         /**
          * Fails at attach time with RuntimeException when the host does not implement
          * ActivityActionHandler.
          */
         @Override
         public void onAttach(Context context) {
             super.onAttach(context);
             if(context instanceof ActivityActionHandler) {
                 this.activityListener = (ActivityActionHandler)context;
             } else {
                 throw new RuntimeException(context + " must implement ActivityInteractionListener");
             }
         }

         /**
          * Dismisses any open confirmation before the host goes away. The listener is cleared, and
          * the progress helpers check it for null.
          */
         @Override
         public void onDetach() {
             super.onDetach();
             if(this.confirmDialog != null) {
                 this.confirmDialog.dismiss();
             }

             this.activityListener = null;
         }

         /**
          * Always returns null, and any other message id is ignored.
          */
         @Override
         public Object onCommand(int messageId, Object data) {
             // 1253: resubmit every image request that has not been cancelled
             if(messageId == 1253 && this.imageRequests != null && this.imageProcessor != null) {
                 Iterator iterator = this.imageRequests.iterator();

                 while(iterator.hasNext()) {
                     AssetRequest request = (AssetRequest)iterator.next();
                     if(request != null && !request.isCancelled()) {
                         this.imageProcessor.submitRequest(request);
                     }
                 }
             }

             return null;
         }

         /**
          * Reports action 1260 with "true" and the event name. hideProgress sends "false" with a
          * null name.
          */
         public void showProgress(String progressText) {
             if(this.activityListener != null) {
                 this.activityListener.activityAction(1260, new String[]{ "true", progressText});
             }

         }

         public void hideProgress() {
             if(this.activityListener != null) {
                 this.activityListener.activityAction(1260, new String[]{ "false", null});
             }

         }

         /**
          * Does nothing while detached from an activity.
          */
         public void closeActivity() {
             if(this.getActivity() != null) {
                 this.getActivity().finish();
             }

         }

         public void setupFooter(View parent) {
             // footerClickView must exist in the parent layout. imgDrabedor is optional.
             parent.findViewById(R.id.footerClickView).setOnTouchListener(this.footerClickListener);
             ImageView imageView = parent.findViewById(R.id.imgDrabedor);
             if(imageView != null) {
                 this.loadLogo(imageView, "mk_logo_small.png", 0);
             }

         }

         /**
          * Both views must exist in parent before the first inset pass, because insetsListener
          * uses them without null checks.
          */
         public void setupToolbar(View parent) {
             this.toolbar = parent.findViewById(R.id.my_toolbar);
             this.poweredByView = parent.findViewById(R.id.poweredBy);
             ViewCompat.setOnApplyWindowInsetsListener(parent, this.insetsListener);
         }

         /**
          * imageType is passed through unchanged to the request. Nothing happens until the
          * ImageLoader has been obtained in onViewCreated.
          */
         public void loadLogo(final ImageView iconHolder, final String iconFileWithoutScale, final int imageType) {
             if(this.imageProcessor != null && iconHolder != null) {
                 // Posted so the view has been measured and width/height are known
                 iconHolder.post(() -> {
                     AssetRequest request = new AssetRequest(String.valueOf(iconHolder.getId()), iconHolder, iconFileWithoutScale, iconHolder.getWidth(), iconHolder.getHeight(), -1, imageType, false, this.isDarkMode);
                     this.imageRequests.add(request);
                     this.imageProcessor.submitRequest(request);
                 });
             }

         }

         /**
          * With null data, id 1 closes the activity and id 3 clears stored image preferences after
          * the footer reset dialog. Other ids and non-null data are ignored.
          */
         @Override
         public void onResult(int requestId, Object data) {
             if(data == null) {
                 switch(requestId) {
                     case 1:
                         this.closeActivity();
                         return;
                     case 3:
                         PrefStore.clearImagePrefs(this.prefs);
                         return;
                 }
             }

         }

         /**
          * Passes the fragment's session context and screenName along with the event and its extra
          * key/value strings.
          */
         public void trackEvent(String event, String... extraKeyVals) {
             MetricsReporter.getInstance().trackAccountEvent(this.getActivity(), this.prefs, this.config, this.globalSessionId, this.sessionId, this.screenName, event, extraKeyVals);
         }

         /**
          * A RequestState gets id 2 and a one-element list. An ArrayList gives up its first
          * element as the id, so [4, x] becomes (4, [x]) and the caller's list is changed.
          * Anything else must be an Integer, giving that id with null data; other types throw
          * ClassCastException.
          */
         public final Pair toResultPair(Object data) {
             ArrayList dataSet = null;
             int requestId;
             if(data instanceof RequestState) {
                 requestId = 2;
                 dataSet = new ArrayList() {
                     {
                         this.add(data);
                     }
                 };
             } else if(data instanceof ArrayList) {
                 // The first element of the list carries the request id
                 dataSet = (ArrayList)data;
                 requestId = ((Integer)dataSet.remove(0)).intValue();
             } else {
                 requestId = ((Integer)data).intValue();
             }

             return Pair.create(Integer.valueOf(requestId), dataSet);
         }
     }
