package hd

import android.content.Context
import android.content.SharedPreferences
import io.tormera.sdk.ClaimRewardError
import io.tormera.sdk.ClaimRewardError.ClaimRewardErrorType

/** The claim dialog's own storage in the app, for what it could tell no caller. */
object ClaimHub {
	fun storage(context: Context) = Storage(context.getSharedPreferences("hd.ClaimHub", Context.MODE_PRIVATE))

	class Storage(private val preferences: SharedPreferences) {
		fun source(): SharedPreferences = preferences

		fun sink(): SharedPreferences.Editor = preferences.edit()
	}
}

/** Keeps a closure that no caller was left to hear: one more under its error's key. */
fun ReportClosure(sink: SharedPreferences.Editor, error: ClaimRewardError, source: SharedPreferences) {
	val key = error.type.key
	sink.putInt(key, source.getInt(key, 0) + 1).commit()
}

/** The analytics codes of the claim dialog's outcomes. */
object ErrorCodes {
	object ErrorMapper {
		fun map(error: ClaimRewardError): Int = mapCode(error.type.key)

		/** The error type's place, from 1, by its [key]; 0 for a key of no type (null: the user closed it). */
		fun mapCode(key: String?): Int = ClaimRewardErrorType.entries.indexOfFirst { it.key == key } + 1
	}
}

/** The connection an analytics event is sent under. */
enum class Connectivity {
	OFFLINE
}
