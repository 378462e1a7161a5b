/*
 * Shows a scored mark sheet as a list of rows, each with a zero-padded rank, name, score, optional
 * number and avatar, taken from maps in the sheet's item list under the keys "score", "name",
 * "img_face" and "number". Rows are recycled through a ViewHolder kept as the row's tag. Avatars
 * load asynchronously through Glide, and the image view's tag carries the expected URL so a late
 * result is dropped once the row shows another entry. Share taps reach the caller's listener with
 * the row position as the view's tag. Two helpers crop a bitmap to an oval and decode a file with
 * a lower-memory pixel format.
 */
package com.selroto.handosce.adpter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.handscore.model.ScoredMarksheet;
import com.selroto.handosce.R;
import com.selroto.handosce.RewritePopwindow;
import com.selroto.utils.SupportDisplay;
import com.selroto.webview.GlobalSetting;

import java.util.HashMap;
import java.util.List;

/**
 * The adapter is itself the click listener for every row's share view, so all share taps go
 * through onClick.
 */
public class GatherScoreAdapter extends BaseAdapter implements View.OnClickListener {
	private LayoutInflater mInflater = null;
	private RewritePopwindow mPopwindow;
	private Context context;
	private MyClickListener mListener;
	private ScoredMarksheet data;
	int position1;
	GlobalSetting myApp;
	String path_excel;
	private View mContentView;

	/**
	 * The application context must be a GlobalSetting or the cast throws; listener must be
	 * non-null because onClick calls it without a check.
	 */
	public GatherScoreAdapter(Context context, ScoredMarksheet data,
			MyClickListener listener ) {
		this.context = context;
		this.data = data;
		mInflater = LayoutInflater.from(context);
		myApp = (GlobalSetting) context.getApplicationContext();
		this.mListener = listener;
	}

	static class ViewHolder {
		public TextView id;
		public ImageView itemImage;
		public TextView name;
		public TextView num;
		public TextView score;
		public TextView share;
		public LinearLayout LinearLayoutMain;
	}

	/**
	 * v is the tapped share view, whose tag holds the Integer row position set in getView.
	 */
	@Override
	public void onClick(View v) {
		mListener.clickListener(v);
	}

	public interface MyClickListener {
		public void clickListener(View v);
	}

	@Override
	public int getCount() {

		// data and its item list must be non-null here; one row is shown per map in that list.
		return data.getItem_list().size();
	}

	@Override
	public Object getItem(int position) {

		return data.getItem_list().get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final List<HashMap<String, Object>> map = data.getItem_list();
		ViewHolder holder = null;
		// Inflation, lookups and the display rescaling run only for a new row; a recycled row
		// reuses the holder stored in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.handosec_gather_score_list, null);
			holder.LinearLayoutMain = (LinearLayout) convertView
					.findViewById(R.id.LinearLayoutMain5);
			if (holder.LinearLayoutMain != null) {
				SupportDisplay.resetAllChildViewParam(holder.LinearLayoutMain,
						true);
			}
			holder.id = (TextView) convertView.findViewById(R.id.id);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.num = (TextView) convertView.findViewById(R.id.num);
			holder.share = (TextView) convertView.findViewById(R.id.share);
			holder.itemImage = (ImageView) convertView
					.findViewById(R.id.itemImage);
			holder.score = (TextView) convertView.findViewById(R.id.score);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Pads single-digit ranks: position 0 shows "01", position 8 shows "09", position 9 shows
		// "10".
		if (position < 9) {
			holder.id.setText("0" + (position + 1));
		} else {
			holder.id.setText("" + (position + 1));
		}

		// The "score" and "name" entries must be present and non-null, since toString is called on
		// them directly.
		holder.score.setText(map.get(position).get("score").toString() + " 分");
		holder.name.setText(map.get(position).get("name").toString());
		// 设置tag
		holder.itemImage.setTag(map.get(position).get("img_face").toString());
		// Resets to the default icon first so a recycled row never keeps the previous entry's
		// avatar while the new one loads.
		holder.itemImage.setImageResource(R.drawable.usericon);
		// A stored value of the literal string "null" counts as no avatar and goes to the
		// default-icon branch.
		if (holder.itemImage.getTag() != null
				&& !map.get(position).get("img_face").equals("null")
				&& holder.itemImage.getTag().equals(
						map.get(position).get("img_face").toString())) {
			Log.i("postion", position+"");
			// Caching is off in memory and on disk, the signature is keyed by the URL, and the
			// placeholder is the default icon set just above.
			RequestOptions mRequestOptions = RequestOptions
					.circleCropTransform()
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.skipMemoryCache(true)
					.dontAnimate()
					.placeholder(holder.itemImage.getDrawable())//占位图
					.signature(new ObjectKey( map.get(position).get("img_face").toString()));//转换缓存key
			final ViewHolder capturedHolder = holder;
			Glide.with(context)
					.load(map.get(position).get("img_face").toString())
					.apply(mRequestOptions)
					.into(new SimpleTarget<Drawable>() {
						@Override
						public void onResourceReady(
								@NonNull Drawable resource,
								@Nullable Transition<? super Drawable> transition) {
							// By the time this runs the view may have been recycled for another
							// row, so the image is applied only if the tag still equals this
							// position's URL.
							String urlTag = (String) capturedHolder.itemImage
									.getTag();
							if (!TextUtils.isEmpty(urlTag)) {
								// only apply the image if the view still
								// belongs to the same url
								if (urlTag.equals(map.get(position).get(
										"img_face").toString())) {
									capturedHolder.itemImage
											.setImageDrawable(resource);
								}

							}
						}
					});
		} else {

			// Clearing the tag makes any pending load for an earlier URL find an empty tag and
			// discard its result.
			holder.itemImage.setTag(null);
			holder.itemImage.setImageResource(R.drawable.usericon);
		}
		// The number appears in parentheses only when present and non-empty; otherwise the text is
		// cleared so a recycled row shows nothing.
		if (map.get(position).get("number") != null
				&& !map.get(position).get("number").toString().equals("")) {
			holder.num.setText("(" + map.get(position).get("number").toString()
					+ ")");
		} else {
			holder.num.setText("");
		}

		holder.share.setOnClickListener(this);
		// Tagging the share view with its position lets the listener know which row was tapped.
		holder.share.setTag(position);
		// Even positions get the list colour and odd ones white, giving alternating stripes.
		if (position % 2 == 0) {
			convertView.setBackgroundResource(R.color.listcolor);
		} else {
			convertView.setBackgroundResource(R.color.white);
		}
		return convertView;
	}

	/**
	 * Replaces the sheet and redraws, so getCount and getView read the new item list.
	 */
	public void updateData(ScoredMarksheet data) {

		this.data = data;

		notifyDataSetChanged();
	}

	/**
	 * Fills an opaque oval over the whole bitmap, then draws the source with SRC_IN so only the
	 * pixels inside that oval remain. The result is the same size as the input and transparent
	 * outside the ellipse; a null input returns null.
	 */
	public Bitmap getOvalBitmap(Bitmap bitmap) {

		if (bitmap == null) {
			return null;
		}

		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);

		canvas.drawOval(rectF, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		paint.setAntiAlias(true);

		canvas.drawBitmap(bitmap, rect, rect, paint);

		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		Drawable drawable = new BitmapDrawable(output);

		return output;

	}

	/**
	 * Asks the decoder for ARGB_4444, two bytes per pixel instead of four; returns null when the
	 * file cannot be decoded.
	 */
	public Bitmap bitmap(String path) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		Bitmap img = BitmapFactory.decodeFile(path, options);
		return img;
	}
}
