/*
 * Keeps the composable content for the linked devices settings dialogs as fields of a singleton
 * object, so callers get the same lambda instance each time instead of building a new one on every
 * recomposition. Each lambda sits in a private var and is read only through a matching getter, and
 * nothing here reassigns those fields. Lambdas with a RowScope receiver fit row-based content
 * slots, while plain ones fill title, icon or body slots. Every lambda takes its text from string
 * resources, so the wording follows the current locale.
 */
package ro.lorrevel.messenger.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import ro.lorrevel.messenger.R

/**
 * Outer holder that groups singleton lambda sets by dialog; only the linked devices set is defined
 * here.
 */
object ComposableSingletonsSettings {
  // Shared composable lambdas for the titles, icons and buttons of the linked devices dialogs.
  object LinkedDevicesDialogKt {
    /**
     * Bold title text with no receiver, so it fits any plain composable slot.
     */
    private var lambda_934919239: @Composable () -> Unit =
        {
          Text(text = stringResource(R.string.linked_devices), fontWeight = FontWeight.Bold)
        }

    /**
     * The back arrow's content description comes from a string resource, so screen readers
     * announce it in the current locale.
     */
    private var lambda_1474367399: @Composable () -> Unit =
        {
          Icon(
              Icons.Filled.ArrowBack,
              contentDescription = stringResource(R.string.back))
        }

    private var lambda_1574871435: @Composable () -> Unit =
        {
          Text(text = stringResource(R.string.link_qr_test))
        }

    /**
     * This lambda and other RowScope lambdas can be passed only to slots that provide a RowScope
     * receiver, such as Material3 button content.
     */
    private var lambda_1505229944: @Composable RowScope.() -> Unit =
        {
          Text(text = stringResource(R.string.link_with_code))
        }

    private var lambda_1472869870: @Composable RowScope.() -> Unit =
        {
          Text(text = stringResource(R.string.unlink))
        }

    private var lambda_7207130: @Composable RowScope.() -> Unit =
        {
          Text(text = stringResource(R.string.continue_))
        }

    /**
     * Cancel text is repeated in three separate fields, here and two more below; each is its own
     * instance, so changing one leaves the others unchanged.
     */
    private var lambda_591978780: @Composable RowScope.() -> Unit =
        {
          Text(text = stringResource(R.string.cancel))
        }

    private var lambda_576397889: @Composable () -> Unit =
        {
          Text(text = stringResource(R.string.link_computer_title))
        }

    /**
     * The resource is formatted with one fixed string argument, which shows up only if the
     * link_computer_steps string has a matching format placeholder.
     */
    private var lambda_868783714: @Composable () -> Unit =
        {
          Text(text = stringResource(R.string.link_computer_steps, "https://messenger.example/web"))
        }

    private var lambda_1158440704: @Composable RowScope.() -> Unit =
        {
          Text(text = stringResource(R.string.link_confirm_button))
        }

    private var lambda_1068380414: @Composable RowScope.() -> Unit =
        {
          Text(text = stringResource(R.string.cancel))
        }

    private var lambda_1594245767: @Composable () -> Unit =
        {
          Text(text = stringResource(R.string.link_confirm_title))
        }

    /**
     * A second unlink label, separate from the earlier one; change both to keep the unlink wording
     * consistent.
     */
    private var lambda_2056163692: @Composable RowScope.() -> Unit =
        {
          Text(text = stringResource(R.string.unlink))
        }

    private var lambda_1240116462: @Composable RowScope.() -> Unit =
        {
          Text(text = stringResource(R.string.cancel))
        }

    private var lambda_376065012: @Composable () -> Unit =
        {
          Text(text = stringResource(R.string.unlink_text))
        }

    /**
     * Each getter returns the stored field without wrapping it, so repeated calls yield the same
     * lambda instance while the field is unchanged.
     */
    public final fun `getLambda$934919239$app`(): @Composable () -> Unit {
      return lambda_934919239
    }

    public final fun `getLambda$1474367399$app`(): @Composable () -> Unit {
      return lambda_1474367399
    }

    public final fun `getLambda$1574871435$app`(): @Composable () -> Unit {
      return lambda_1574871435
    }

    /**
     * Some getter names have an underscore before the number that the field name lacks; callers
     * must use the getter name exactly as written.
     */
    public final fun `getLambda$_1505229944$app`(): @Composable RowScope.() -> Unit {
      return lambda_1505229944
    }

    public final fun `getLambda$_1472869870$app`(): @Composable RowScope.() -> Unit {
      return lambda_1472869870
    }

    public final fun `getLambda$_7207130$app`(): @Composable RowScope.() -> Unit {
      return lambda_7207130
    }

    public final fun `getLambda$_591978780$app`(): @Composable RowScope.() -> Unit {
      return lambda_591978780
    }

    public final fun `getLambda$_576397889$app`(): @Composable () -> Unit {
      return lambda_576397889
    }

    public final fun `getLambda$_868783714$app`(): @Composable () -> Unit {
      return lambda_868783714
    }

    public final fun `getLambda$_1158440704$app`(): @Composable RowScope.() -> Unit {
      return lambda_1158440704
    }

    public final fun `getLambda$_1068380414$app`(): @Composable RowScope.() -> Unit {
      return lambda_1068380414
    }

    public final fun `getLambda$1594245767$app`(): @Composable () -> Unit {
      return lambda_1594245767
    }

    public final fun `getLambda$2056163692$app`(): @Composable RowScope.() -> Unit {
      return lambda_2056163692
    }

    public final fun `getLambda$1240116462$app`(): @Composable RowScope.() -> Unit {
      return lambda_1240116462
    }

    /**
     * Last getter; returns the lambda that shows the unlink_text string.
     */
    public final fun `getLambda$376065012$app`(): @Composable () -> Unit {
      return lambda_376065012
    }
  }
}
