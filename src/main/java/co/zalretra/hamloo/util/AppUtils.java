/*
 * Gathers stateless helpers that the app's screens call directly: toasts and field errors for
 * feedback, input checks and digit formatting, Gson persistence of the user and of a pending order
 * in the application's shared preferences, Distance Matrix URL building and parsing, image file
 * and media-store helpers, and map markers. The only shared state is the static random that picks
 * toast animations. Everything else reaches the app through HamlooApplication.getInstance(), so
 * that singleton must exist before these methods run. showVolleyError feeds the two toast methods,
 * and createMarkerIcon builds on loadScaledBitmap.
 */
package co.zalretra.hamloo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import co.zalretra.hamloo.HamlooApplication;
import co.zalretra.hamloo.R;
import co.zalretra.hamloo.model.AddressBean;
import co.zalretra.hamloo.model.NotifOrderBean;
import co.zalretra.hamloo.model.TimeDistanceBean;
import co.zalretra.hamloo.model.UserBean;

import com.android.volley.VolleyError;
import com.github.johnpersano.supertoasts.SuperCardToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

	public static void log( String msg){
	};
	
	public static void logKeyValue(String key, String value){
	};
	
	public static void logError(Throwable error) {
	}
	
	/**
	 * An error with no network response shows the generic unknown-error text. A CustomError whose
	 * bean holds a list shows one error toast per message, and each toast cancels those on screen,
	 * so only the last message stays visible. A CustomError with no bean or no list shows nothing,
	 * and any other error falls back to the generic text.
	 */
	public static void showVolleyError(Activity activity,VolleyError error){
		if (error.networkResponse == null){
			AppUtils.showToastRes( activity ,R.string.error_unknown ,true);
		}else if (error instanceof CustomError){
			CustomError e = (CustomError)error;
			if (e.errorBean != null && e.errorBean.getErrors() != null){
				for (int i=0;i<e.errorBean.getErrors().size();i++){
					AppUtils.showToast( activity, e.errorBean.getErrors().get(i) ,true);
				}
			}
		} else{
			AppUtils.showToastRes( activity, R.string.error_unknown ,true);
		}
	}
	
	/**
	 * Uses the view's window token, so the view must be attached to a window for the keyboard to
	 * close.
	 */
	public static void hideKeyboard(final View view ){
		InputMethodManager imm = HamlooApplication.getInstance().getInputMethodManager();
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	public static boolean isValidEmail(final String email) {
	    return Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$",Pattern.CASE_INSENSITIVE).matcher(email).matches();
	}
	
	public static boolean isValidPhone(final String phone){
		// Accepts exactly 11 digits starting with 09, e.g. 09123456789; matches() needs the whole
		// string, so spaces, a leading + or a country code fail.
		return phone.matches("^(09)\\d{9}");
	}
	
	/**
	 * Wraps the resource text in a red font tag and parses it into a styled span. It then lays the
	 * app's typeface over the whole length so the error popup uses that font. Focusing the field
	 * afterwards makes the popup show.
	 */
	public static void showFieldError(int textId , EditText editText){
		String msg = editText.getContext().getString(textId);
		String coloredMsg = String.format("<font color='red'>%s</font>", msg ) ;
		Spanned styledMsg = Html.fromHtml( coloredMsg);
		SpannableString s = new SpannableString(styledMsg);
		s.setSpan(new CustomTypefaceSpan(), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		editText.setError(s);
		editText.requestFocus();
	}

	/**
	 * Strips every non-digit, decimal points included, then inserts commas from the right every
	 * three digits; an empty string stays empty.
	 */
	public static String formatThousands( String number){
		if ( number.length() > 0) {
			boolean neg = number.startsWith("-");
			number =  number.replaceAll("[^\\d]", "");
			// Example with "1234567": i starts at 4 giving "1234,567", then 1 giving "1,234,567",
			// then -2 ends the loop; three or fewer digits never enter it.
			for (int i = number.length() - 3; i > 0; i -= 3)
				number = number.substring(0, i) + "," + number.substring(i);
			if ( neg)
				number = number +"-";
		}
		else number = "";
		return  number;
	}
	
	/**
	 * Strips non-digits and parses the rest, so "-12" gives 12. An empty string, a string with no
	 * digits, or a value above 2147483647 all yield 0, because the exception is swallowed.
	 */
	public static int parseDigits( String s ){
		int res =0;
		if (s.length() > 0){
			s = s.replaceAll("[^\\d]", "");
			try{
				res = Integer.parseInt( s);
			}catch (Exception e){	
			}
		}
		return  res;
	}

	public static float dpToPx( Context context, int dp){
		// Multiplies dp by the display density, e.g. 16 dp on a density-2.0 screen gives 32.0 px;
		// the result is a float, so callers round as they need.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	//sets the list height to the sum of its items and dividers
	public static void adjustListViewHeight( ListView listView){
		ListAdapter adapter = listView.getAdapter();
		if (adapter != null){
			int totalHeight = 0;
			for (int i = 0; i < adapter.getCount(); i++){
				// Each item is built fresh with no recycled view and measured with unspecified
				// specs, so it reports its natural height; the list must already have layout
				// params.
				View item = adapter.getView(i, null, listView);
				item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				totalHeight += item.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			// Dividers only sit between items, hence count minus one, floored at 0 for an empty
			// adapter. Example: 3 items of 50 px with a 2 px divider give 2*2+150 = 154 px.
			params.height = listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0) + totalHeight;
			listView.setLayoutParams(params);
			listView.requestLayout();
		}
	}

	/**
	 * A mutable name/value pair that toJson turns into one JSON member.
	 */
	public static class KeyValue{
		public String key;
		public Object value;

		public boolean flag = false;

		public KeyValue(String key, Object value){
			this.key = key;
			this.value = value;
		}
	}
	
	/**
	 * Puts each pair into one JSONObject in list order, so a repeated key keeps the last value,
	 * and a null value removes the key rather than storing null. If put throws, e.g. for a null
	 * key or a NaN double, the trace is printed and the pairs added so far are still returned.
	 */
	public static String toJson(ArrayList<KeyValue> list) {
		JSONObject obj = new JSONObject();
		try {
			
			for (KeyValue kv : list){
				obj.put( kv.key , kv.value);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj.toString();

	}
	
	/**
	 * Seeded once from the clock and shared by both toast methods to pick an animation.
	 */
	public static Random random = new Random(System.currentTimeMillis());
	
	/**
	 * Posts the work to the UI thread, so background callbacks can call it; a null activity shows
	 * nothing. isError picks between two background drawables, and this variant uses the long
	 * duration.
	 */
	public static void showToast(final Activity activity , final String message ,final boolean isError){
		
		if (activity != null){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SuperCardToast superCardToast = new SuperCardToast(activity);
					superCardToast.setText(message);
					superCardToast.getTextView().setGravity(Gravity.CENTER);
					superCardToast.getTextView().setTypeface(HamlooApplication.getInstance().getNormalTypeface());
					superCardToast.setDuration(SuperToast.Duration.LONG);
					if (isError)
						superCardToast.setBackground(R.drawable.background_rect3);
					else
						superCardToast.setBackground(R.drawable.background_rect2);
					superCardToast.setTextSize(SuperToast.TextSize.LARGE);
					superCardToast.setTextColor(Color.WHITE);
					// Picks one of the first four animation values, so SuperToast.Animations must
					// keep at least four.
					superCardToast.setAnimations(SuperToast.Animations.values()[random.nextInt(4)]);
					// Clears every card toast already on screen before this one shows, so messages
					// replace each other rather than stack.
					if (superCardToast != null)
				        SuperCardToast.cancelAllSuperCardToasts();

				    superCardToast.show();
				}
			});
		}
		
	}

	/**
	 * Works like showToast, but resolves the text from a string resource inside the UI-thread
	 * runnable and uses the short duration.
	 */
	public static void showToastRes(final Activity activity , final int textId ,final boolean isError){

		if (activity != null){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SuperCardToast superCardToast = new SuperCardToast(activity);
					superCardToast.setText(activity.getString(textId));
					superCardToast.getTextView().setGravity(Gravity.CENTER);
					superCardToast.getTextView().setTypeface(HamlooApplication.getInstance().getNormalTypeface());
					superCardToast.setDuration(SuperToast.Duration.SHORT);
					if (isError)
						superCardToast.setBackground(R.drawable.background_rect3);
					else
						superCardToast.setBackground(R.drawable.background_rect2);
					superCardToast.setTextSize(SuperToast.TextSize.LARGE);
					superCardToast.setTextColor(Color.WHITE);
					superCardToast.setAnimations(SuperToast.Animations.values()[random.nextInt(4)]);
					if (superCardToast != null)
				        SuperCardToast.cancelAllSuperCardToasts();
				    superCardToast.show();
				}
			});
		}

	}

	/**
	 * Serializes the user with Gson under PREF_USER. apply() writes to disk in the background, but
	 * later reads in this process already see the new value. A null user leaves the stored value
	 * untouched.
	 */
	public static void saveUser(UserBean user){
		if (user != null){
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();

			String json = gson.toJson(user);
			HamlooApplication.getInstance().getPreferences().edit().putString("PREF_USER", json).apply();
		}
	}

	/**
	 * Returns null when nothing was saved; a stored empty string also decodes to null through
	 * Gson.
	 */
	public static UserBean getSavedUser(){
		SharedPreferences prefs = HamlooApplication.getInstance().getPreferences();
		String json = prefs.getString("PREF_USER" , null);
		if (json != null){
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();
			return gson.fromJson(json, UserBean.class);
		}
		return null;
	}

	/**
	 * A null order stores an empty string rather than removing the key, and getPendingOrder
	 * decodes that as null, so passing null clears the pending order.
	 */
	public static void savePendingOrder(NotifOrderBean order){
		String json = "";
		if (order != null){
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();
			json = gson.toJson(order);
		}
		HamlooApplication.getInstance().getPreferences().edit().putString("PREF_RATE_PENDING_ORDER", json).apply();
	}

	public static NotifOrderBean getPendingOrder(){
		SharedPreferences prefs = HamlooApplication.getInstance().getPreferences();
		String json = prefs.getString("PREF_RATE_PENDING_ORDER" , null);
		if (json != null){
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();
			return gson.fromJson(json, NotifOrderBean.class);
		}
		return null;
	}

	/**
	 * Maps order status codes -1 through 8 to fixed display labels; any code outside that range
	 * gets the same label as 0.
	 */
	public static String getStatusText(int status){

		String statusText = "";
		switch (status){
			case -1: statusText = "لغو شده"; break;
			case 0 : statusText = "وضعیت نامشخص"; break;
			case 1 : statusText = "در انتظار پیک"; break;
			case 2 : statusText = "قبول توسط پیک"; break;
			case 3 : statusText = "پیک در مبدا"; break;
			case 4 : statusText = "دریافت بسته توسط پیک"; break;
			case 5 : statusText = "پیک در راه مقصد"; break;
			case 6 : statusText = "پیک در مقصد"; break;
			case 7 : statusText = "تحویل بسته"; break;
			case 8 : statusText = "انجام شده"; break;
			default:
				statusText = "وضعیت نامشخص";
		}
		return statusText;
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in but does not place the call, so no
	 * call permission is needed.
	 */
	public static void dialPhone(Activity activity ,String phoneNumber){
		String uri = "tel:" + phoneNumber;
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(uri));
		activity.startActivity(intent);
	}

	/**
	 * Asks for one origin and one destination with metric units and Persian text; coordinates come
	 * from Double.toString, e.g. origins=35.7,51.4.
	 */
	public static String buildDistanceMatrixUrl(LatLng src, LatLng dest){
		AppUtils.log("apikey = " + HamlooApplication.getAppContext().getString(R.string.google_maps_key));
		String api = "https://maps.googleapis.com/maps/api/distancematrix/json?units=metric&language=fa&origins=" + Double.toString(src.latitude) + "," + Double.toString(src.longitude)
				+ "&destinations=" + Double.toString(dest.latitude) + "," + Double.toString(dest.longitude);

		return api;
	}

	/**
	 * Reads only the first element of the first row, which matches the single origin and
	 * destination that buildDistanceMatrixUrl requests. It takes the readable text of duration and
	 * distance. A missing key or an empty array throws JSONException and yields null, while a
	 * missing text field becomes an empty string.
	 */
	public static TimeDistanceBean parseDistanceTime(String json){
		try {
			JSONObject  rootObject = new JSONObject( json);
			JSONObject elements = rootObject.getJSONArray("rows").getJSONObject( 0).getJSONArray("elements").getJSONObject( 0);
			String time = elements.getJSONObject("duration").optString("text");
			String distance = elements.getJSONObject("distance").optString("text");
			return new TimeDistanceBean(time, distance);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns a path in the Hamloo folder at the external storage root, named by a random UUID
	 * plus ext, so ext must carry its dot, e.g. ".jpg". Only the folder is created here, not the
	 * file; the delete only matters on a name clash.
	 */
	public static File createImageFile(String ext) {
		File root = Environment.getExternalStorageDirectory();
		String path = root.toString();
		File myDir = new File(path + "/Hamloo");
		myDir.mkdirs();
		String fname = UUID.randomUUID().toString() + ext;
		File file = new File (myDir, fname);
		if (file.exists ())
			file.delete ();
		return file;
	}

	/**
	 * Copies in 4 KB chunks until read returns -1, then asks the media scanner to index the file.
	 * The caller's stream is closed here in every case. Any failure is printed and swallowed,
	 * which can leave a partial file and skips the scan.
	 */
	public static void copyStreamToFile(final Context context , InputStream in, File file) {
		// Both streams are closed on failure too.
		try (in; OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.flush();
			out.close();
			in.close();

			// Tell the media scanner about the new file so that it is
			// immediately available to the user.
			MediaScannerConnection.scanFile(context, new String[] { file.toString() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {

						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts the bitmap into the media store titled "Title" and returns its content Uri;
	 * insertImage returns null when the insert fails, and Uri.parse then throws.
	 */
	public static Uri insertImageUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		return Uri.parse(path);
	}

	// Both return null, which the callers report, when the provider gives no row or no data column.
	public static String getRealPathFromUri(Context context, Uri contentUri) {
		// Queries all columns and reads the DATA column of the first row, closing the cursor
		// before returning.
		Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
		if (cursor == null)
			return null;
		int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
		String path = cursor.moveToFirst() && idx >= 0 ? cursor.getString(idx) : null;
		cursor.close();
		return path;
	}

	public static String getDataPath(Context context, Uri uri){
		String[] projection = { MediaStore.Images.Media.DATA };
		// Same lookup as getRealPathFromUri, but projects only the DATA column.
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null)
			return null;
		int idx = cursor.getColumnIndex(projection[0]);
		String path = cursor.moveToFirst() && idx >= 0 ? cursor.getString(idx) : null;
		cursor.close();
		return path;
	}

	/**
	 * Adds each pair as an encoded query parameter after any already in the url; a null or empty
	 * map returns the url unchanged.
	 */
	public static String appendParams(String url, HashMap<String ,String> params){
		if (params != null && params.size()>0){
			Uri.Builder builder = Uri.parse(url).buildUpon();
			// HashMap iteration order is not defined, so parameter order can differ between calls;
			// a null value throws at toString.
			for (String key : params.keySet()){
				String value = params.get(key).toString();
				builder.appendQueryParameter(key, value);
			}
			url = builder.build().toString();
		}
		return url;
	}

	/**
	 * Decodes the resource at full size and scales both sides by the same factor, rounding each.
	 * For example, a 200x300 image at 0.2 becomes 40x60. Filtering is off, and the scale must keep
	 * both sides at least one pixel.
	 */
	public static Bitmap loadScaledBitmap(final Context context, final int markerId, float scale){
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), markerId);
		int newWidth = Math.round(bmp.getWidth() * scale);
		int newHeight = Math.round(bmp.getHeight() * scale);
		bmp = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, false);
		return bmp;
	}

	//0 -> from, 1..10 = number
	public static BitmapDescriptor createMarkerIcon(final Context context ,int index){

		// Index 0 uses the origin pin at full size. Indexes 1 to 10 use numbered markers and any
		// other index the plain pin, both at one fifth, so a 150 px marker becomes 30 px wide.
		int resId = R.drawable.pin;
		float scale = 0.2f;
		switch (index){
			case 0:
				resId = R.drawable.pin_from; scale = 1f; break;
			case 1:
				resId = R.drawable.marker_1; break;
			case 2:
				resId = R.drawable.marker_2; break;
			case 3:
				resId = R.drawable.marker_3; break;
			case 4:
				resId = R.drawable.marker_4; break;
			case 5:
				resId = R.drawable.marker_5; break;
			case 6:
				resId = R.drawable.marker_6; break;
			case 7:
				resId = R.drawable.marker_7; break;
			case 8:
				resId = R.drawable.marker_8; break;
			case 9:
				resId = R.drawable.marker_9; break;
			case 10:
				resId = R.drawable.marker_10; break;
		}

		Bitmap bmp = loadScaledBitmap(context, resId, scale);
		return BitmapDescriptorFactory.fromBitmap(bmp);
	}

	public static LatLng toLatLng(AddressBean addressBean){
		// Reads latitude then longitude from a two-string list. A null list or any other size
		// gives 0,0, and a non-numeric string throws NumberFormatException.
		double lat = 0 ,lon = 0;
		if (addressBean.getLocation() != null && addressBean.getLocation().size() == 2){
			lat = Double.parseDouble(addressBean.getLocation().get(0));
			lon = Double.parseDouble(addressBean.getLocation().get(1));
		}
		return new LatLng(lat, lon);
	}

	public static void addMarker(GoogleMap map, LatLng latLng, BitmapDescriptor icon){
		// A null map or position adds nothing; the Marker is not returned, so clearing the map is
		// the only way to remove it.
		if (map != null && latLng != null){
			MarkerOptions options = new MarkerOptions();
			options.position(latLng);
			options.icon(icon);
			map.addMarker(options);
		}
	}
}
