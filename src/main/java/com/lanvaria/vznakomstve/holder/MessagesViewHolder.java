/*
 * Holds every view of a chat message row and extends RecyclerView.ViewHolder directly rather than
 * UserViewHolder. The views are the sender name, circular avatar, message box, emoji-capable
 * message text, photo, datetime, and the readed and sended status icons. All eight lookups run
 * once in the constructor, and a field stays null if the inflated layout lacks its id.
 */
package com.lanvaria.vznakomstve.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.vznakomstve.R;

import de.hdodenhof.circleimageview.CircleImageView;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

public class MessagesViewHolder extends RecyclerView.ViewHolder {
    public TextView mUserName;

    public CircleImageView mAvatar;

    public View mMessageBox;

    public EmojiconTextView mMessage;

    public ImageView mPhoto;

    public TextView mDatetime;

    public ImageView mReaded;

    public ImageView mSended;

    public MessagesViewHolder (View itemView) {
        super(itemView);

        mUserName = itemView.findViewById(R.id.userName);

        mAvatar = itemView.findViewById(R.id.avatar);

        mMessageBox = itemView.findViewById(R.id.messageBox);

        mMessage = itemView.findViewById(R.id.message);

        mPhoto = itemView.findViewById(R.id.photo);

        mDatetime = itemView.findViewById(R.id.datetime);

        mReaded = itemView.findViewById(R.id.readed);

        mSended = itemView.findViewById(R.id.sended);
    }
}
