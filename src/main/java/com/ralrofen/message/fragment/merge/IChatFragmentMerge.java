package com.ralrofen.message.fragment.merge;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.ralrofen.common.data.entity.PhotoEntity;
import com.ralrofen.common.data.entity.SendMessageEntity;
import com.ralrofen.common.data.entity.UserEntity;
import com.ralrofen.message.entity.ChatMessageViewEntity;
import com.ralrofen.message.entity.ChatUsersListEntity;
import com.ralrofen.message.entity.MessageReplyCacheEntity;
import com.ralrofen.message.viewmodel.MessageConversationModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * What the chat helpers need from the chat screen that holds them: its state, its views (in the
 * order ChatFragmentViewHub reads them) and the sends it does.
 */
public interface IChatFragmentMerge {

    Fragment getFragment();

    List<View> getViews();

    MessageConversationModel getViewModel();

    UserEntity getUser();

    ChatUsersListEntity getExtraUserData();

    ArrayList<ChatMessageViewEntity> getChatDataList();

    /** True while the history is loading; long presses wait for it. */
    boolean isRequesting();

    boolean getCanChat();

    boolean getCurrentUserError();

    boolean getCurrentUserUnAvailable();

    boolean getMTrtcImageEnable();

    boolean getAddCanMessageForFreeTip();

    void setAddCanMessageForFreeTip(boolean add);

    /** The chat's photos, in gallery order, and their message ids in the same order. */
    List<PhotoEntity> getPhotoBrowserList();

    List<String> getPhotoBrowserDataSource();

    /** The chat's custom stickers, in gallery order, and their message ids in the same order. */
    List<PhotoEntity> getPhotoStickerList();

    List<String> getPhotoStickerDataSource();

    void sendMessage(SendMessageEntity bean);

    void sendReplyMessage(MessageReplyCacheEntity reply);

    void replyMessageAction();

    void compressorAndSendImage(String path, String localId, String localPhotoPath);

    void sendAudioFile(File file, int duration, String localId);

    void goToUpgrade();

    void startTRTCCall();

    void unHide();

    void unHideProfileWithLoading(Function0<Unit> onUnHidden);
}
