package core

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import io.tormera.sdk.ShowError

/** What the SDK hands an ad screen: it hears that the screen closed, with the error if one was set. */
class AdCommunication(val onClosed: (ShowError?) -> Unit)

/** The ad screen's state: the error that closes it, and the communication that hears it closed. */
class FocusViewModel : ViewModel() {
  private val error = MutableLiveData<ShowError?>()
  private var communication: AdCommunication? = null

  fun getError(): MutableLiveData<ShowError?> = error

  fun initialize(communication: AdCommunication) {
    this.communication = communication
  }

  fun onDestroy(activity: Activity) {
    communication?.onClosed(error.value)
  }
}
