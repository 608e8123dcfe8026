/*
 * Keeps the page index of one pager tab in LiveData tied to the fragment's ViewModel; setIndex
 * must run before getIndex reads it.
 */
package com.valsavan.luciddream.ui.main;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class PageViewModel extends ViewModel {

    private MutableLiveData<Integer> mIndex = new MutableLiveData<>();

    public void setIndex(int input){
        mIndex.setValue(input);
    }

    public int getIndex() {
        return mIndex.getValue();
    }
}
