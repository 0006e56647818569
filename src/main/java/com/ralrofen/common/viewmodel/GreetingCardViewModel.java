package com.ralrofen.common.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.ralrofen.common.data.entity.PhotoEntity;
import com.ralrofen.common.wink.RomanticCardListener;

/**
 * Shared by the greeting card page and its card styles: the photo chosen for the card, its
 * position among the more-photos, the chosen photo button, and the page listening to the styles.
 */
public class GreetingCardViewModel extends ViewModel {
    private final MutableLiveData<PhotoEntity> cardPhotoChoice = new MutableLiveData<>();
    private final MutableLiveData<Integer> choicePosition = new MutableLiveData<>();
    private final MutableLiveData<Integer> dialogCardChoicePosition = new MutableLiveData<>();
    private RomanticCardListener callback;

    public MutableLiveData<PhotoEntity> getCardPhotoChoice() {
        return cardPhotoChoice;
    }

    public MutableLiveData<Integer> getChoicePosition() {
        return choicePosition;
    }

    public MutableLiveData<Integer> getDialogCardChoicePosition() {
        return dialogCardChoicePosition;
    }

    public RomanticCardListener getCallback() {
        return callback;
    }

    public void setCallback(RomanticCardListener callback) {
        this.callback = callback;
    }
}
