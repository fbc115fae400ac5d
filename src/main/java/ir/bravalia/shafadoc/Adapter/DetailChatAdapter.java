/*
 * Binds a mixed chat list to a RecyclerView: server messages (DetailChatModel) become text, image,
 * document or reply bubbles, and local files queued for sending (ImageModel) are drawn from their
 * content URI. getItemViewType picks a layout from each item's class and whether it has a reply
 * target, onCreateViewHolder inflates that layout, and onBindViewHolder fills it. onBindViewHolder
 * picks the left or right half of the row by comparing the sender ID with userId. Images and
 * documents are first looked up in a shafadoc folder on external storage that depends on the SDK
 * level; otherwise they are fetched by prefixing baseUrl to the message content. Clicks pass
 * downloads, file viewing, long presses and reply jumps to the three callback interfaces, and
 * row_index carries the single highlighted row from a reply jump to the next bind.
 */
package ir.bravalia.shafadoc.Adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.bravalia.shafadoc.Models.Chat.DetailChatModel;
import ir.bravalia.shafadoc.Models.ImageModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.UI.SquareImageView;
import ir.bravalia.shafadoc.activities.ShowImageActivity;
import ir.bravalia.shafadoc.network.Trans;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DetailChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    String type = "";
    Activity activity;
    /**
     * Holds both DetailChatModel entries and the ImageModel entries appended by addFile. The
     * constructor stores the caller's list reference, so every index used by the update methods
     * and click handlers refers to this same list.
     */
    List list;
    /**
     * Compared with each message's sender ID to choose the firstUser half of a row over the
     * secondUser half.
     */
    String userId;
    /**
     * Receives a long-pressed message or reply together with the position it was bound at.
     */
    private OnItemClick mCallback;
    Context context;
    /**
     * Prefix joined to a message's content path to build image and download URLs, e.g. baseUrl +
     * "files/a.pdf".
     */
    String baseUrl;
    /**
     * Index of the row drawn with a grey background, or -1 for none; a reply jump sets it and any
     * row click resets it.
     */
    int row_index = -1;
    /**
     * Caller-supplied handler that either downloads a document or shows one that is already stored
     * locally.
     */
    private DownloadFile downloadListener;
    /**
     * Caller-supplied handler that scrolls the list to the message a reply quotes.
     */
    private ScrollToReplyMessage scrollToReply;

    public DetailChatAdapter(Activity activity, List<DetailChatModel> list, String userId, OnItemClick mCallback,
                             Context context, DownloadFile downloadListener,
                             ScrollToReplyMessage scrollToReply) {
        this.activity = activity;
        this.list = list;
        this.userId = userId;
        this.mCallback = mCallback;
        this.context = context;
        // Computed once here, so every bind and click uses the same prefix.
        baseUrl = Trans.chatAddress("https://chathub.example");
        this.downloadListener = downloadListener;
        this.scrollToReply = scrollToReply;

    }

    /**
     * Appends a local file as an ImageModel, which getItemViewType reports as type 1; the whole
     * list is redrawn, not just the new row.
     */
    public void addFile(ImageModel imageModel) {
        list.add(imageModel);
        notifyDataSetChanged();
    }

    /**
     * Replaces the message at index in place and rebinds only that row; index must lie inside the
     * list or List.set throws IndexOutOfBoundsException.
     */
    public void updateSending(DetailChatModel detailModel, int index, boolean isFile) {
        list.set(index, detailModel);
        notifyItemChanged(index);
    }

    /**
     * Swaps in the updated ImageModel but redraws the row only when isFile is true; with false the
     * list changes silently and the row keeps its old view until something else rebinds it.
     */
    public void updateSendingFile(ImageModel imageModel, int index, boolean isFile) {
        list.set(index, imageModel);
        if (isFile)
            notifyItemChanged(index);
    }

    /**
     * Maps the view type from getItemViewType to a layout: 0 and any unknown value use the plain
     * message row, 1 uses the local-file row and 2 uses the reply row.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        if (i == 0) {
            return new DetailChatViewHolder(LayoutInflater.from(activity).inflate(R.layout.detail_chat_row_layout, viewGroup, false));
        } else if (i == 1) {
            return new ChatFileViewHolder(LayoutInflater.from(activity).inflate(R.layout.row_layout_chat_file, viewGroup, false));
        } else if (i == 2) {
            return new ReplyChatViewHolder(LayoutInflater.from(activity).inflate(R.layout.detail_chat_row_reply, viewGroup, false));
        } else {
            return new DetailChatViewHolder(LayoutInflater.from(activity).inflate(R.layout.detail_chat_row_layout, viewGroup, false));
        }
    }

    /**
     * Dispatches on the holder class rather than the view type, fills the row, then installs the
     * click and long-click listeners and applies the highlight. Visibilities are set both ways in
     * each branch because a recycled holder keeps whatever the previous item left.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof DetailChatViewHolder) {

            DetailChatViewHolder detailHolder = (DetailChatViewHolder) holder;
            DetailChatModel detailModel = (DetailChatModel) list.get(position);
            // Takes the text after the last slash as the local file name, e.g. "up/x/a.jpg" gives
            // "a.jpg". With no slash, lastIndexOf returns -1, so the whole content is used.
            String fileName = detailModel.getContent().substring(detailModel.getContent().lastIndexOf("/") + 1);

            // Checked once per bind so the file and document branches can each choose between a
            // local copy and the network.
            boolean isDownloaded = isDownloaded(fileName);
            // A matching sender ID shows the firstUser half of the row and hides the secondUser
            // half; any other sender gets the reverse.
            if (detailModel.getSender().getID().equals(userId)) {
                detailHolder.firstUser.setVisibility(View.VISIBLE);
                detailHolder.secondUser.setVisibility(View.GONE);
                // Only a missing avatar sets the default profile drawable; a non-null avatar
                // leaves the image view as it was.
                if (detailModel.getSender().getAvatar() == null) {
                    Drawable drawable = activity.getResources().getDrawable(R.drawable.profile);
                    detailHolder.firstUserPic.setImageDrawable(drawable);
                }

                // A type other than file, text or document matches no case, so the three content
                // views keep their previous visibility.
                switch (detailModel.getType()) {
                    case "file":
                        detailHolder.firstUserParent.setVisibility(View.GONE);
                        detailHolder.firstUserFile.setVisibility(View.VISIBLE);
                        detailHolder.firstUserDoc.setVisibility(View.GONE);
                        // A downloaded copy is decoded from the folder isDownloaded checked:
                        // public Documents/shafadoc from Q on, and Download/shafadoc under
                        // external storage before that. Without a copy, the image loads from
                        // baseUrl plus the content path.
                        if (isDownloaded) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                                try {
                                    Glide.with(context)
                                            .asBitmap()
                                            .load(Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS + "/shafadoc/" + fileName)))
                                            .centerCrop()
                                            .into((ImageView) detailHolder.firstUserFile);
                                } catch (Exception e) {

                                }
                            } else {
                                try {
                                    Glide.with(context)
                                            .asBitmap()
                                            .load(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/Download/shafadoc/" + fileName)))
                                            .centerCrop()
                                            .into((ImageView) detailHolder.firstUserFile);
                                } catch (Exception e) {

                                }
                            }
                        }else {
                            try {
                                Glide.with(context)
                                        .asBitmap()
                                        .load(baseUrl + detailModel.getContent())
                                        .centerCrop()
                                        .into((ImageView) detailHolder.firstUserFile);
                            } catch (Exception e) {

                            }
                        }
                        break;
                    case "text":
                        detailHolder.firstUserParent.setVisibility(View.VISIBLE);
                        detailHolder.firstUserFile.setVisibility(View.GONE);
                        detailHolder.firstUserDoc.setVisibility(View.GONE);
                        // Only text bubbles show the message time; the image and document branches
                        // set no time.
                        detailHolder.firstUserText.setText(detailModel.getContent());
                        detailHolder.firstUserTextTime.setText(detailModel.getTime());
                        break;
                    case "document":
                        detailHolder.firstUserParent.setVisibility(View.GONE);
                        detailHolder.firstUserFile.setVisibility(View.GONE);
                        detailHolder.firstUserDoc.setVisibility(View.VISIBLE);
                        String docName = detailModel.getContent();
                        String doc = docName.substring(docName.lastIndexOf("/") + 1);
                        detailHolder.first_doc_name.setText(doc);
                        // Documents get a file icon when a local copy exists and a download icon
                        // otherwise; the progress bar is hidden in both cases.
                        if (isDownloaded) {
                            detailHolder.first_user_doc_img.setImageResource(R.drawable.icons_file);
                            detailHolder.first_user_progressBar.setVisibility(View.GONE);
                        }else {
                            detailHolder.first_user_doc_img.setImageResource(R.drawable.icons_download24);
                            detailHolder.first_user_progressBar.setVisibility(View.GONE);
                        }
                        break;

                }
            } else {
                detailHolder.firstUser.setVisibility(View.GONE);
                detailHolder.secondUser.setVisibility(View.VISIBLE);
                if (detailModel.getSender().getAvatar() == null) {
                    Drawable drawable = activity.getResources().getDrawable(R.drawable.profile);
                    detailHolder.secondUserPic.setImageDrawable(drawable);
                }
                switch (detailModel.getType()) {
                    case "file":
                        detailHolder.secondUserParent.setVisibility(View.GONE);
                        detailHolder.secondUserFile.setVisibility(View.VISIBLE);
                        detailHolder.secondUserDoc.setVisibility(View.GONE);
                        // For the other sender's images, Glide always loads from baseUrl plus the
                        // content and does not consult isDownloaded.
                        try {
                            Glide.with(context)
                                    .load(baseUrl + detailModel.getContent())
                                    .centerCrop()
                                    .into((ImageView) detailHolder.secondUserFile);
                        } catch (Exception e) {

                        }
                        break;
                    case "text":
                        detailHolder.secondUserParent.setVisibility(View.VISIBLE);
                        detailHolder.secondUserFile.setVisibility(View.GONE);
                        detailHolder.secondUserDoc.setVisibility(View.GONE);
                        detailHolder.secondUserText.setText(detailModel.getContent());
                        detailHolder.secondUserTextTime.setText(detailModel.getTime());
                        break;
                    case "document":
                        detailHolder.secondUserParent.setVisibility(View.GONE);
                        detailHolder.secondUserFile.setVisibility(View.GONE);
                        detailHolder.secondUserDoc.setVisibility(View.VISIBLE);
                        String docName = detailModel.getContent();
                        String doc = docName.substring(docName.lastIndexOf("/") + 1);
                        detailHolder.second_doc_name.setText(doc);
                        if (isDownloaded) {
                            detailHolder.second_user_doc_img.setImageResource(R.drawable.icons_file);
                            detailHolder.second_user_progressBar.setVisibility(View.GONE);
                        }else {
                            detailHolder.second_user_doc_img.setImageResource(R.drawable.icons_download24);
                            detailHolder.second_user_progressBar.setVisibility(View.GONE);
                        }

                        break;
                }
            }
            // A true sending state shows the error icon; the else branch hides it again on
            // recycled rows.
            if (detailModel.getSendingState())
                detailHolder.error_icon.setVisibility(View.VISIBLE);
            else
                detailHolder.error_icon.setVisibility(View.GONE);


        } else if (holder instanceof ChatFileViewHolder) {
            ChatFileViewHolder chatFileViewHolder = (ChatFileViewHolder) holder;
            ImageModel imageModel = (ImageModel) list.get(position);
            // Resolves the MIME type from the content URI. A null type becomes the empty string,
            // so the contains checks below fall through to the generic file branch.
            ContentResolver cR = context.getContentResolver();
            String type = cR.getType(imageModel.getContent());
            if (type == null)
                type = "";
            ContentResolver contentResolver = context.getContentResolver();
            // Shows the last segment of the URI path, e.g. path "/doc/report.pdf" displays
            // "report.pdf".
            chatFileViewHolder.file_name.setText(imageModel.getContent().getPath().substring(imageModel.getContent().getPath().lastIndexOf("/") + 1));

            // Images are shown inline with fitCenter, which keeps the whole picture visible inside
            // the view.
            if (type.contains("image")) {
                chatFileViewHolder.image.setVisibility(View.VISIBLE);
                chatFileViewHolder.file.setVisibility(View.GONE);
                try {
                    Glide.with(context)
                            .load(imageModel.getContent())
                            .fitCenter()
                            .into(chatFileViewHolder.image);
                } catch (Exception e) {

                }

            } else if (type.contains("pdf")) {
                chatFileViewHolder.image.setVisibility(View.GONE);
                chatFileViewHolder.file.setVisibility(View.VISIBLE);
                // Opens the PDF read-only and renders page 0 into an ARGB_8888 bitmap sized to
                // that page's own width and height.
                try {
                    ParcelFileDescriptor mFileDescriptor = contentResolver
                            .openFileDescriptor(imageModel.getContent(), "r");
                    PdfRenderer pdfRenderer = new PdfRenderer(mFileDescriptor);

                    PdfRenderer.Page mCurrentPage = pdfRenderer.openPage(0);


                    Bitmap bitmap = Bitmap.createBitmap(
                            mCurrentPage.getWidth(),
                            mCurrentPage.getHeight(),
                            Bitmap.Config
                                    .ARGB_8888);
                    mCurrentPage.render
                            (bitmap,
                                    null,
                                    null,
                                    PdfRenderer.Page
                                            .RENDER_MODE_FOR_DISPLAY);
                    // The page must be closed before the renderer, because closing a PdfRenderer
                    // while one of its pages is still open throws.
                    mCurrentPage.close();
                    // Closing the renderer also closes the file descriptor it owns.
                    pdfRenderer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // Any other MIME type, including an unresolved one, shows only the generic file
                // layout.
                chatFileViewHolder.image.setVisibility(View.GONE);
                chatFileViewHolder.file.setVisibility(View.VISIBLE);
            }
            // getState drives the error icon for queued files the same way getSendingState does
            // for messages.
            if (imageModel.getState())
                chatFileViewHolder.error_icon.setVisibility(View.VISIBLE);
            else
                chatFileViewHolder.error_icon.setVisibility(View.GONE);
        }else if (holder instanceof ReplyChatViewHolder) {
            ReplyChatViewHolder replyChatViewHolder = (ReplyChatViewHolder) holder;
            DetailChatModel detailModel = (DetailChatModel) list.get(position);
            // Reply rows show the message text, the replied-to sender's username and the time.
            // getReplyTo is non-null here because getItemViewType returns 2 only when it is set.
            if (detailModel.getSender().getID().equals(userId)) {
                replyChatViewHolder.firstUser.setVisibility(View.VISIBLE);
                replyChatViewHolder.secondUser.setVisibility(View.GONE);
                replyChatViewHolder.firstUserText.setText(detailModel.getContent());
                replyChatViewHolder.replyUserName.setText(detailModel.getReplyTo().getSender().getUsername());
                replyChatViewHolder.ReplyTime.setText(detailModel.getTime());
                // Both reply previews are hidden first, so a reply type that matches no case
                // leaves neither one shown.
                replyChatViewHolder.first_user_file_reply.setVisibility(View.GONE);
                replyChatViewHolder.first_user_image_reply.setVisibility(View.GONE);

                switch (detailModel.getReplyTo().getType()) {
                    case "text":
                        replyChatViewHolder.replyUserText.setText(detailModel.getReplyTo().getContent());
                        replyChatViewHolder.first_user_file_reply.setVisibility(View.GONE);
                        replyChatViewHolder.first_user_image_reply.setVisibility(View.GONE);
                        break;
                    case "file":
                        // Image replies get a fixed caption and a preview loaded from baseUrl plus
                        // the replied message's content.
                        replyChatViewHolder.replyUserText.setText("تصویر");
                        replyChatViewHolder.first_user_file_reply.setVisibility(View.GONE);
                        replyChatViewHolder.first_user_image_reply.setVisibility(View.VISIBLE);
                        try {
                            Glide.with(context)
                                    .load(baseUrl+detailModel.getReplyTo().getContent())
                                    .fitCenter()
                                    .into(replyChatViewHolder.first_user_image_reply);
                        } catch (Exception e) {

                        }
                        break;
                    case "document":
                        // Document replies get a fixed caption and the file badge instead of a
                        // preview.
                        replyChatViewHolder.replyUserText.setText("فایل");
                        replyChatViewHolder.first_user_file_reply.setVisibility(View.VISIBLE);
                        replyChatViewHolder.first_user_image_reply.setVisibility(View.GONE);
                        break;
                }

            }else {
                replyChatViewHolder.firstUser.setVisibility(View.GONE);
                replyChatViewHolder.secondUser.setVisibility(View.VISIBLE);
                replyChatViewHolder.secondfirstUserText.setText(detailModel.getContent());
                replyChatViewHolder.secondreplyUserName.setText(detailModel.getReplyTo().getSender().getUsername());
                replyChatViewHolder.secondReplyTime.setText(detailModel.getTime());
                replyChatViewHolder.second_user_file_reply.setVisibility(View.GONE);
                replyChatViewHolder.second_user_image_reply.setVisibility(View.GONE);
                // Mirrors the first-user switch for the secondUser half; the cases come in a
                // different order but each sets the same pair of visibilities.
                switch (detailModel.getReplyTo().getType()) {
                    case "file":
                        replyChatViewHolder.secondreplyUserText.setText("تصویر");
                        replyChatViewHolder.second_user_file_reply.setVisibility(View.GONE);
                        replyChatViewHolder.second_user_image_reply.setVisibility(View.VISIBLE);
                        try {
                            Glide.with(context)
                                    .load(baseUrl+detailModel.getReplyTo().getContent())
                                    .fitCenter()
                                    .into(replyChatViewHolder.second_user_image_reply);
                        } catch (Exception e) {

                        }
                        break;
                    case "document":
                        replyChatViewHolder.secondreplyUserText.setText("فایل");
                        replyChatViewHolder.second_user_file_reply.setVisibility(View.VISIBLE);
                        replyChatViewHolder.second_user_image_reply.setVisibility(View.GONE);
                        break;
                    case "text":
                        replyChatViewHolder.secondreplyUserText.setText(detailModel.getReplyTo().getContent());
                        replyChatViewHolder.second_user_file_reply.setVisibility(View.GONE);
                        replyChatViewHolder.second_user_image_reply.setVisibility(View.GONE);
                        break;
                }
            }
            if (detailModel.getSendingState())
                replyChatViewHolder.error_icon.setVisibility(View.VISIBLE);
            else
                replyChatViewHolder.error_icon.setVisibility(View.GONE);


        }


        // Any row click first clears the reply highlight by resetting row_index and redrawing
        // every row, then acts by holder type; reply rows do nothing further.
        holder.itemView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        row_index = -1;
                        notifyDataSetChanged();
                        // Text messages are excluded here, and image ("file") messages at the next
                        // check, because images open through the listeners on firstUserFile and
                        // secondUserFile. Only documents reach the download-or-show step.
                        if ((holder instanceof DetailChatViewHolder) && !(((DetailChatModel) list.get(position)).getType().equals("text"))) {
                            DetailChatModel chatModel = (DetailChatModel) list.get(position);
                            String fileName = chatModel.getContent().substring(chatModel.getContent().lastIndexOf("/") + 1);
                            if (!(((DetailChatModel) list.get(position)).getType().equals("file"))) {
                                    // A missing local copy goes to download with its full URL and
                                    // position; an existing one goes to showFile with the local
                                    // File and the same URL.
                                    if (!isDownloaded(fileName))
                                        downloadListener.download(chatModel, baseUrl + chatModel.getContent(), position);
                                    else
                                        downloadListener.showFile(DownloadedFile(fileName), baseUrl + chatModel.getContent());

                            }
                        }else  if ((holder instanceof ChatFileViewHolder)) {

                            // Opens the queued local file in an external viewer chosen by MIME
                            // type. FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the
                            // content URI, and any failure, such as no app to handle it, is
                            // swallowed.
                            try {
                                ImageModel imageModel= (ImageModel)list.get(position);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                ContentResolver cR = context.getContentResolver();
                                String type = cR.getType(imageModel.getContent());
                                intent.setDataAndType(imageModel.getContent(), type);
                                // setFlags replaces all flags, so it has to come before addFlags
                                // or it would drop the read grant.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                context.startActivity(intent);
                            } catch (Exception e) {

                            }

                        }
                    }
                }
        );
        // Long presses on message and reply rows are reported to mCallback; queued file rows are
        // ignored. Returning false marks the event as not consumed.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (holder instanceof DetailChatViewHolder || holder instanceof ReplyChatViewHolder) {
                    DetailChatModel chatModel = (DetailChatModel) list.get(position);
                    mCallback.onClick(chatModel, position);
                }
                return false;
            }

        });
        // Highlight the row selected by jumping to a replied message
        if (row_index == position) {
            if (holder instanceof DetailChatViewHolder)
                ((DetailChatViewHolder) holder).itemViewParent.setBackgroundColor(Color.parseColor("#C8C8C8"));
            else {
                if (holder instanceof ChatFileViewHolder)
                    ((ChatFileViewHolder) holder).itemViewParent.setBackgroundColor(Color.parseColor("#C8C8C8"));
                else {
                    if (holder instanceof ReplyChatViewHolder)
                        ((ReplyChatViewHolder) holder).itemViewParent.setBackgroundColor(Color.parseColor("#C8C8C8"));
                }
            }
        }else {
            // Rows that are not highlighted get a fully transparent background, so a recycled
            // holder does not keep an old grey highlight.
            if (holder instanceof DetailChatViewHolder)
                ((DetailChatViewHolder) holder).itemViewParent.setBackgroundColor(Color.parseColor("#00000000"));
            else {
                if (holder instanceof ChatFileViewHolder)
                    ((ChatFileViewHolder) holder).itemViewParent.setBackgroundColor(Color.parseColor("#00000000"));
                else {
                    if (holder instanceof ReplyChatViewHolder)
                        ((ReplyChatViewHolder) holder).itemViewParent.setBackgroundColor(Color.parseColor("#00000000"));
                }
            }
        }


    }


    /**
     * Counts messages and queued files together, since both live in the same list.
     */
    @Override
    public int getItemCount() {
        return list.size();
    }

    // 0: chat message, 1: local file being sent, 2: reply message
    @Override
    public int getItemViewType(int position) {
        // Any item that is not a DetailChatModel is treated as a queued file (type 1); a message
        // with a reply target is type 2, and any other message is type 0.
        if (list.get(position) instanceof DetailChatModel) {
            DetailChatModel detailModel = (DetailChatModel) list.get(position);
            if (detailModel.getReplyTo() != null)
                return 2;
            else
                return 0;
        } else {
            return 1;
        }
    }

    /**
     * Holds both halves of a message row; each bind shows one half and, inside it, one of the
     * text, image or document views.
     */
    public class DetailChatViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout firstUserTextParent;
        RelativeLayout secondUserTextParent;
        ConstraintLayout firstUserParent;
        ConstraintLayout secondUserParent;
        CircleImageView firstUserPic;

        CircleImageView secondUserPic;

        TextView firstUserText, secondUserText, firstUserTextTime, secondUserTextTime;
        RelativeLayout firstUser, secondUser;
        ImageView firstUserFile, error_icon;
        RoundedImageView secondUserFile;
        LinearLayout firstUserDoc, secondUserDoc;
        TextView second_doc_name, first_doc_name;
        SquareImageView second_user_doc_img, first_user_doc_img;
        ProgressBar first_user_progressBar, second_user_progressBar;
        RelativeLayout itemViewParent;

        public DetailChatViewHolder(@NonNull View itemView) {
            super(itemView);

            firstUserTextParent = (RelativeLayout) itemView.findViewById(R.id.firstUserTextParent);
            secondUserTextParent = (RelativeLayout) itemView.findViewById(R.id.secondUserTextParent);
            firstUserParent = (ConstraintLayout) itemView.findViewById(R.id.firstUserParent);
            secondUserParent = (ConstraintLayout) itemView.findViewById(R.id.secondUserParent);
            firstUserPic = (CircleImageView) itemView.findViewById(R.id.firstUserPic);
            secondUserPic = (CircleImageView) itemView.findViewById(R.id.secondUserPic);
            firstUserText = (TextView) itemView.findViewById(R.id.firstUserText);
            secondUserText = (TextView) itemView.findViewById(R.id.secondUserText);
            firstUserTextTime = (TextView) itemView.findViewById(R.id.firstUserTextTime);
            secondUserTextTime = (TextView) itemView.findViewById(R.id.secondUserTextTime);
            firstUser = (RelativeLayout) itemView.findViewById(R.id.firstUser);
            secondUser = (RelativeLayout) itemView.findViewById(R.id.secondUser);
            firstUserFile = (ImageView) itemView.findViewById(R.id.firstUserFile);
            secondUserFile = (RoundedImageView) itemView.findViewById(R.id.secondUserFile);
            error_icon = (ImageView) itemView.findViewById(R.id.error_icon);
            firstUserDoc = (LinearLayout) itemView.findViewById(R.id.firstUserDoc);
            secondUserDoc = (LinearLayout) itemView.findViewById(R.id.secondUserDoc);
            second_doc_name = (TextView) itemView.findViewById(R.id.second_doc_name);
            first_doc_name = (TextView) itemView.findViewById(R.id.first_doc_name);
            second_user_doc_img = (SquareImageView) itemView.findViewById(R.id.second_user_doc_img);
            first_user_doc_img = (SquareImageView) itemView.findViewById(R.id.user_doc_img);
            first_user_progressBar = (ProgressBar) itemView.findViewById(R.id.first_user_progressBar);
            second_user_progressBar = (ProgressBar) itemView.findViewById(R.id.second_user_progressBar);
            itemViewParent = (RelativeLayout) itemView.findViewById(R.id.itemViewParent);

            // Opens ShowImageActivity for the tapped image, finding the item by getAdapterPosition
            // at click time. A local copy is passed as image_url2 with its file path; otherwise
            // image_url1 carries baseUrl plus the content.
            firstUserFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DetailChatModel chatModel = (DetailChatModel) list.get(getAdapterPosition());

                    String fileName = chatModel.getContent().substring(chatModel.getContent().lastIndexOf("/") + 1);
                    Intent i = new Intent(context, ShowImageActivity.class);
                    if (!isDownloaded(fileName)) {
                        i.putExtra("image_url1", baseUrl + ((DetailChatModel) list.get(getAdapterPosition())).getContent());
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                            i.putExtra("image_url2", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS + "/shafadoc/" + fileName).getPath());
                        }else {
                            i.putExtra("image_url2", new File(Environment.getExternalStorageDirectory() + "/Download/shafadoc/" + fileName).getPath());
                        }
                    }
                    // NEW_TASK is needed because context may not be an Activity, and starting an
                    // activity from a non-Activity context requires this flag.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            });
            // Same as the first-user image handler, but for the other sender's image view.
            secondUserFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DetailChatModel chatModel = (DetailChatModel) list.get(getAdapterPosition());

                    String fileName = chatModel.getContent().substring(chatModel.getContent().lastIndexOf("/") + 1);
                    Intent i = new Intent(context, ShowImageActivity.class);
                    if (!isDownloaded(fileName)) {
                        i.putExtra("image_url1", baseUrl + (((DetailChatModel) list.get(getAdapterPosition())).getContent()));
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                            i.putExtra("image_url2", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS + "/shafadoc/" + fileName).getPath());
                        }else {
                            i.putExtra("image_url2", new File(Environment.getExternalStorageDirectory() + "/Download/shafadoc/" + fileName).getPath());
                        }
                    }
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            });

        }
    }

    /**
     * Row for a queued local file: image shows picture previews, and file is the generic layout
     * used for PDFs and all other types.
     */
    public class ChatFileViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        LinearLayout file;
        TextView file_name;
        ImageView file_image, error_icon;
        LinearLayout itemViewParent;

        public ChatFileViewHolder(@NonNull View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.select_image);
            file = (LinearLayout) itemView.findViewById(R.id.select_file);
            file_name = (TextView) itemView.findViewById(R.id.file_name);
            file_image = (ImageView) itemView.findViewById(R.id.file_img);
            error_icon = (ImageView) itemView.findViewById(R.id.error_icon);
            itemViewParent = (LinearLayout) itemView.findViewById(R.id.itemViewParent);

        }
    }

    /**
     * Holds both halves of a reply row; the replyClickLayout views are the tappable quoted areas
     * that jump to the original message.
     */
    public class ReplyChatViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout firstUser, secondUser;
        TextView firstUserText,ReplyTime,secondReplyTime;
        TextView secondfirstUserText,secondreplyUserText,secondreplyUserName,replyUserText,replyUserName;
        ImageView error_icon;
        RelativeLayout first_user_file_reply,second_user_file_reply;
        LinearLayout replyClickLayout1,replyClickLayout2,itemViewParent;
        SquareImageView second_user_image_reply,first_user_image_reply;

        public ReplyChatViewHolder(@NonNull View itemView) {
            super(itemView);
            firstUser = (RelativeLayout) itemView.findViewById(R.id.firstUser);
            secondUser = (RelativeLayout) itemView.findViewById(R.id.secondUser);
            firstUserText = (TextView) itemView.findViewById(R.id.firstUserText);
            ReplyTime= (TextView) itemView.findViewById(R.id.ReplyTime);
            secondReplyTime= (TextView) itemView.findViewById(R.id.secondReplyTime);
            secondfirstUserText= (TextView) itemView.findViewById(R.id.secondUserText);
            secondreplyUserText = (TextView) itemView.findViewById(R.id.second_replyUserText);
            secondreplyUserName = (TextView) itemView.findViewById(R.id.second_replyUserName);
            replyUserText = (TextView) itemView.findViewById(R.id.replyUserText);
            replyUserName = (TextView) itemView.findViewById(R.id.replyUserName);
            error_icon = (ImageView) itemView.findViewById(R.id.error_icon);
            first_user_file_reply = (RelativeLayout) itemView.findViewById(R.id.user_file_reply);
            second_user_file_reply = (RelativeLayout) itemView.findViewById(R.id.second_user_file_reply);
            replyClickLayout1 = (LinearLayout) itemView.findViewById(R.id.replyClickLayout1);
            replyClickLayout2 = (LinearLayout) itemView.findViewById(R.id.replyClickLayout2);
            itemViewParent = (LinearLayout) itemView.findViewById(R.id.itemViewParent);
            second_user_image_reply = (SquareImageView)itemView.findViewById(R.id.second_user_image_reply);
            first_user_image_reply = (SquareImageView)itemView.findViewById(R.id.user_image_reply);

            // Searches the list from the start for the first message whose ID equals the reply
            // target's ID, skipping queued files. On a match it asks the callback to scroll,
            // highlights that index and redraws; with no match nothing happens. Example: a reply
            // target at index 3 sets row_index to 3, and the next bind paints that row grey.
            replyClickLayout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DetailChatModel currentModel= (DetailChatModel) list.get(getAdapterPosition());
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) instanceof DetailChatModel){
                            DetailChatModel detailModel= (DetailChatModel) list.get(i);
                            if (currentModel.getReplyTo().getID().equals(detailModel.getID())){
                                scrollToReply.scrollToReply(currentModel,i);
                                row_index=i;
                                notifyDataSetChanged();
                                return;
                            }
                        }
                    }
                }
            });

            // Same jump to the quoted message, for the secondUser half of the row.
            replyClickLayout2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DetailChatModel currentModel= (DetailChatModel) list.get(getAdapterPosition());

                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) instanceof DetailChatModel){
                            DetailChatModel detailModel= (DetailChatModel) list.get(i);
                            if (currentModel.getReplyTo().getID().equals(detailModel.getID())){
                                scrollToReply.scrollToReply(currentModel,i);
                                row_index=i;
                                notifyDataSetChanged();
                                return;
                            }
                        }
                    }

                }
            });
        }
    }

    /**
     * Implemented by the caller to react to a long-pressed message or reply.
     */
    public interface OnItemClick {
        void onClick(DetailChatModel model, int position);
    }

    /**
     * Receives the replying message and the list index of the message it quotes.
     */
    public interface ScrollToReplyMessage {
        void scrollToReply(DetailChatModel model,int postion);

    }

    /**
     * Builds the path from the SDK level: Q and later use the public Documents/shafadoc folder,
     * older versions use Download/shafadoc under external storage. Returns true only if a file
     * with exactly that name exists there.
     */
    private boolean isDownloaded(String fileName){
        File directory;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            directory =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS + "/shafadoc/");
        }else {
            directory = new File(Environment.getExternalStorageDirectory() + "/Download/shafadoc/");
        }
        File file = new File(directory,fileName);
        return file.exists();
    }

    /**
     * Returns the same path isDownloaded checks, without testing whether the file exists; used to
     * pass an already downloaded document to showFile.
     */
    private File DownloadedFile(String fileName){
        File directory;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            directory =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS + "/shafadoc/");
        }else {
            directory = new File(Environment.getExternalStorageDirectory() + "/Download/shafadoc/");
        }
        File file = new File(directory,fileName);
        return file;
    }

    /**
     * download receives the model, the full URL and the row position for a file with no local
     * copy; showFile receives the local copy and its URL.
     */
    public interface DownloadFile{
        void download(DetailChatModel model,String link,int position);
        void showFile(File file,String url);

    }
}
