/*
 * Checks that callers can find each show and claim error type by its key.
 */
package io.tormera.sdk

import io.tormera.sdk.ClaimRewardError.ClaimRewardErrorType
import io.tormera.sdk.ShowError.ShowErrorType
import org.junit.Assert.assertEquals
import org.junit.Test

class ErrorTypesTest {
  @Test
  fun callersFindEachTypeByItsKey() {
    assertEquals(ShowErrorType.NO_AD_AVAILABLE, ShowErrorType.entries.single { it.key == "no_ad_available" })
    for (keys in listOf(ShowErrorType.entries.map { it.key }, ClaimRewardErrorType.entries.map { it.key })) {
      // Equal sizes mean that no key repeats within one kind of error.
      assertEquals(keys.size, keys.toSet().size)
    }
  }
}
