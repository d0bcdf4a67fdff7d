/*
 * Lists a chat message's documents vertically through FileMessageAdapter. With more than three
 * documents, the list is capped at three and a "view files" label is shown; tapping the label
 * lifts the cap and hides the label. Long presses on rows are forwarded to this view's own
 * long-click handling.
 */
package co.velvovex.klassroom.views.attachment.chat;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.FileMessageAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.sdk.klassroom.model.KRChatMessage;

public class ChatMessageAttachmentDocumentView extends LinearLayout
{

	private KRChatMessage post;
	RecyclerView listDocuments;
	TextView moreDocs;
	
	public ChatMessageAttachmentDocumentView(Context context)
	{
		super(context);
		init();
	}
	
	public ChatMessageAttachmentDocumentView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public ChatMessageAttachmentDocumentView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(); 
	}
	@TargetApi(21)
	public ChatMessageAttachmentDocumentView(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
		init();
		
	}
	
	/**
	 * Builds a new layout manager and adapter on every bind, so no state carries over from a
	 * previous message. Example: 5 documents give setMax(3), a visible label with the count 5, and
	 * setMax(0) once the label is tapped.
	 */
	public void setMessage(KRChatMessage post, final SpannableStringBuilder builder)
	{
		this.post = post;


		listDocuments.setLayoutManager(new VerticalMenuLayoutManager(getContext()));
		final FileMessageAdapter fileAdapter = new FileMessageAdapter(getContext(), post.getDocuments(), post, builder);
		listDocuments.setAdapter(fileAdapter);
		if (post.getDocuments().size() > 3)
		{
			fileAdapter.setMax(3);
			moreDocs.setVisibility(View.VISIBLE);
		}
		else
		{
			fileAdapter.setMax(0);
			moreDocs.setVisibility(View.GONE);
		}
		
		// performLongClick runs this view's own long-click listener, so the host reacts the same
		// way whether the row or the view was pressed.
		fileAdapter.setOnLongClickListener(view -> {
			performLongClick();
			return true;
		});
		
		moreDocs.setText(getContext().getString(R.string.str_label_view_files, post.getDocuments().size()));
		moreDocs.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				fileAdapter.setMax(0);
				moreDocs.setVisibility(View.GONE);
			}
		});
		
	}
	
	/**
	 * Every constructor calls this, so listDocuments and moreDocs are set before setMessage runs.
	 */
	private void init()
	{
		inflate(getContext(), R.layout.view_post_attach_file, this);
		listDocuments = (RecyclerView) findViewById(R.id.lst_attachfile_list);
		moreDocs = (TextView) findViewById(R.id.txt_attachfile_viewall);
	}

}
