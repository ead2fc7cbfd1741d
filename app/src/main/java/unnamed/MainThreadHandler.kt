@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlinx.coroutines.android.HandlerContext
import kotlinx.coroutines.android.HandlerDispatcher

import android.os.Handler
import android.os.Looper
import androidx.annotation.VisibleForTesting

/**
 * Получение данных основного [Looper] с расчетом на основной поток приложения.
 */
object MainThreadHandler {

  @JvmStatic val mainDispatcher: HandlerDispatcher?

  init {
    // Any failure while creating the handler leaves this null, so callers must check before
    // posting.
    mainDispatcher = try {
      val mainLooper = Looper.getMainLooper()
      HandlerContext(createMainHandler(mainLooper, /* async */ true), "Main")
    } catch (e: Throwable) {
      null
    }
  }

  /**
   * Создает [Handler] для [mainLooper]. При [async] = true и API >= 16 сообщения этого обработчика
   * асинхронные; если нужный конструктор недоступен, возвращается обычный обработчик.
   */
  @JvmStatic
  @VisibleForTesting
  fun createMainHandler(mainLooper: Looper, async: Boolean): Handler {
    // Если его не требуется отправлять асинхронно или API < 16, то возвращается обычный не асинхронный обработчик.
    if (!async || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
      return Handler(mainLooper)
    }
    // С API 28 используется Handler.createAsync, до этого конструктор вызывается через рефлексию.
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
      return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, mainLooper) as Handler
    } else {
      try {
        // Before API 28 the (Looper, Callback, boolean) constructor is reached by reflection; only
        // NoSuchMethodException falls back to a synchronous handler, other reflection errors
        // propagate.
        val constructor = Handler::class.java.getDeclaredConstructor(
            Looper::class.java,
            Handler.Callback::class.java,
            Boolean::class.javaPrimitiveType
        )
        constructor.newInstance(mainLooper, null, true)
      } catch (ignored: NoSuchMethodException) {
        Handler(mainLooper)
      }
    }
  }

}
