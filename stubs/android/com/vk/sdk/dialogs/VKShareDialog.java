// Stand-in for the VK SDK's share dialog (the VK SDK served is 1.6+, without this API): shows the
// text, the link and the images of the post with Send and Cancel, and reports to its listener.
// There is no server: a sent post gets the next local post id.
package com.vk.sdk.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.sdk.api.photo.VKUploadImage;

public class VKShareDialog extends DialogFragment {

	public interface VKShareDialogListener {
		void onVkShareComplete(int postId);

		void onVkShareCancel();
	}

	private static int lastPostId;

	private VKUploadImage[] images = new VKUploadImage[0];
	private CharSequence text = "";
	private String linkTitle = "";
	private String link = "";
	private VKShareDialogListener listener;

	public VKShareDialog setAttachmentImages(VKUploadImage[] images) {
		this.images = images;
		return this;
	}

	public VKShareDialog setText(CharSequence text) {
		this.text = text;
		return this;
	}

	public VKShareDialog setAttachmentLink(String linkTitle, String link) {
		this.linkTitle = linkTitle;
		this.link = link;
		return this;
	}

	public VKShareDialog setShareDialogListener(VKShareDialogListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LinearLayout post = new LinearLayout(getActivity());
		post.setOrientation(LinearLayout.VERTICAL);
		TextView body = new TextView(getActivity());
		body.setText(text + "\n" + linkTitle + "\n" + link);
		post.addView(body);
		for (VKUploadImage image : images) {
			ImageView view = new ImageView(getActivity());
			view.setImageBitmap(image.mImageData);
			post.addView(view);
		}
		return new AlertDialog.Builder(getActivity()).setTitle("VK").setView(post)
				.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Ids count from 1 per process, not a VK post id.
						if (listener != null) listener.onVkShareComplete(++lastPostId);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) listener.onVkShareCancel();
					}
				}).create();
	}
}
