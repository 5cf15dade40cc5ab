package app.ui;

import android.content.DialogInterface;

import com.velterel.mizucall.Chat;

public final class ClearHistoryListener implements DialogInterface.OnClickListener
{
    public final Chat chat;
    public final String key;

    public ClearHistoryListener(Chat chat, String key)
    {
        this.chat=chat;
        this.key=key;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
         AppCore.getInstance().log(5,"EVENT, chat ClearHistoryAlert ok onclick");
        // clear the chat history for this key and the loaded messages
        AppCore.clearHistory(key);
        // Chat.messages is static, so it empties for every Chat, not only this one.
        Chat.messages.clear();
        chat.finish();
    }
}
