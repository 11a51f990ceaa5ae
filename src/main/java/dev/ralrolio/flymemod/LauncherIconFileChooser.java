/*
 * Opens the system image document picker for the launcher icon editor and routes the picked URI
 * back to a caller's callback. install() hooks the launcher's onActivityResult and, when it can,
 * the proxy activity's onActivityResult and onDestroy. It also caches reflective handles for
 * starting through the proxy. open() records one pending request and starts the picker through the
 * proxy or directly, and whichever hook sees it first clears pending and calls back. All state is
 * static and volatile, and open() refuses to run until install() has set active.
 */
package dev.ralrolio.flymemod;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

// 桌面图标编辑使用的系统图片选择器：在 Launcher 与 ProxyActivityStarter 上接住选择结果
final class LauncherIconFileChooser
{

	private static final String LAUNCHER = "com.android.launcher3.Launcher";
	private static final String PROXY = "com.android.launcher3.proxy.ProxyActivityStarter";
	private static final String PARAMS = "com.android.launcher3.util.StartActivityParams";
	/**
	 * Both result hooks match this code; a result with any other code passes through to the
	 * original method.
	 */
	private static final int REQUEST = 17993;

	/**
	 * Set only at the end of install(), after the hooks exist, so open() cannot start a request
	 * that no hook would catch.
	 */
	private static volatile boolean active;
	// 单个未决请求，新请求覆盖旧请求
	private static volatile Request pending;
	/**
	 * These handles are set together, only after the whole proxy setup succeeded; while they are
	 * null, open() starts the picker directly.
	 */
	private static volatile Constructor<?> paramsCtor;
	private static volatile Field paramsIntentField;
	private static volatile Field paramsRequireResultField;
	private static volatile Method proxyLaunchIntentMethod;

	static void install(
		ClassLoader classLoader,
		SignalHooks.Installer installer,
		Consumer<Method> deoptimizer
	) throws ReflectiveOperationException
	{
		// This hook is outside the try, so a failure here propagates out of install() and leaves
		// the chooser inactive.
		var launcher = classLoader.loadClass(LAUNCHER);
		var launcherResult = launcher.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		installer.hook(LAUNCHER, "onActivityResult", chain ->
		{
			var request = pending;
			// The request must also belong to this launcher instance, so results reaching another
			// launcher activity pass through.
			if (!active || request == null || request.launcher != chain.getThisObject() || ((Integer) chain.getArg(0)) != REQUEST)
			{
				return chain.proceed();
			}
			pending = null;
			var data = (Intent) chain.getArg(2);
			// Pending is cleared before the callback, so each request completes at most once. The
			// direct path has nothing to close, so the callback gets a no-op finish action, and a
			// non-OK result or missing data delivers a null URI.
			request.result.accept(((Integer) chain.getArg(1)) == Activity.RESULT_OK && data != null ? data.getData() : null, () ->
			{
			});
			// Returning null without proceeding keeps the launcher's own handler from seeing this
			// result.
			return null;
		}, int.class, int.class, Intent.class);
		deoptimizer.accept(launcherResult);

		// 经代理启动时结果回到 ProxyActivityStarter；代理结束而请求未回传时按取消处理
		try
		{
			var proxy = classLoader.loadClass(PROXY);
			var params = classLoader.loadClass(PARAMS);
			var constructor = params.getConstructor(PendingIntent.class, int.class);
			var intentField = params.getField("intent");
			var requireResult = params.getField("requireActivityResult");
			var launch = proxy.getMethod("getLaunchIntent", Context.class, params);
			var proxyResult = proxy.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
			var proxyDestroy = proxy.getDeclaredMethod("onDestroy");
			installer.hook(PROXY, "onActivityResult", chain ->
			{
				var request = pending;
				// There is no launcher check here, because this result arrives at the proxy
				// activity.
				if (!active || request == null || ((Integer) chain.getArg(0)) != REQUEST)
				{
					return chain.proceed();
				}
				pending = null;
				var starter = (Activity) chain.getThisObject();
				var data = (Intent) chain.getArg(2);
				var url = ((Integer) chain.getArg(1)) == Activity.RESULT_OK && data != null ? data.getData() : null;
				Runnable finish = () ->
				{
					if (!starter.isFinishing() && !starter.isDestroyed())
					{
						starter.finishAndRemoveTask();
					}
				};
				// On cancel the proxy closes right after the null callback; with a URI the caller
				// receives finish and decides when the proxy closes.
				if (url == null)
				{
					// 取消时先回传空结果再关闭代理
					request.result.accept(null, () ->
					{
					});
					finish.run();
				}
				else
				{
					request.result.accept(url, finish);
				}
				return null;
			}, int.class, int.class, Intent.class);
			installer.hook(PROXY, "onDestroy", chain ->
			{
				// The original onDestroy runs first; a request that is still pending while this
				// proxy finishes is then reported as cancelled with a null URI.
				var result = chain.proceed();
				var request = pending;
				var starter = (Activity) chain.getThisObject();
				// 代理结束时请求仍未决则按取消回传
				if (request != null && starter.isFinishing())
				{
					pending = null;
					request.result.accept(null, () ->
					{
					});
				}
				return result;
			});
			deoptimizer.accept(proxyResult);
			deoptimizer.accept(proxyDestroy);
			paramsCtor = constructor;
			paramsIntentField = intentField;
			paramsRequireResultField = requireResult;
			proxyLaunchIntentMethod = launch;
		}
		catch (ReflectiveOperationException | RuntimeException ignored)
		{
			// 代理不可用时改用直接启动
		}
		// Reached even when the proxy setup failed, because the direct launcher path still works.
		active = true;
	}

	// 启动图片选择：优先经 ProxyActivityStarter 启动，代理不可用时由 Activity 直接启动
	static void open(Activity launcher, Object token, BiConsumer<Uri, Runnable> result)
	{
		// 选择器不可用或 Activity 已结束时抛出
		if (!active || launcher == null || launcher.isFinishing() || launcher.isDestroyed())
		{
			throw new IllegalStateException("图片选择器当前不可用");
		}
		// 只选可打开的图片，并授予读取权限
		var intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
			.addCategory(Intent.CATEGORY_OPENABLE)
			.setType("image/*")
			.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The request is stored before starting, so a result cannot arrive before it exists; an
		// earlier unfinished request is replaced without a callback.
		pending = new Request(launcher, token, result);
		try
		{
			if (paramsCtor == null || paramsIntentField == null || proxyLaunchIntentMethod == null)
			{
				launcher.startActivityForResult(intent, REQUEST);
				return;
			}
			// The params are built with a null PendingIntent and the request code, and the intent
			// is stored in their intent field.
			var params = paramsCtor.newInstance(null, REQUEST);
			paramsIntentField.set(params, intent);
			if (paramsRequireResultField != null)
			{
				paramsRequireResultField.setBoolean(params, true);
			}
			// getLaunchIntent is invoked statically and returns the Intent that starts the proxy
			// activity.
			var start = (Intent) proxyLaunchIntentMethod.invoke(null, launcher, params);
			launcher.startActivity(start);
		}
		catch (Throwable throwable)
		{
			// A failed start leaves no pending request behind; checked throwables are wrapped in
			// RuntimeException.
			pending = null;
			// 启动失败时清除未决请求并向上抛出
			if (throwable instanceof RuntimeException runtime)
			{
				throw runtime;
			}
			throw new RuntimeException(throwable);
		}
	}

	// 只取消同一 token 的未决请求
	static void cancel(Object token)
	{
		var request = pending;
		// Compared by identity, so only the caller that opened the request can drop it, and its
		// callback is then never invoked.
		if (request != null && request.token == token)
		{
			pending = null;
		}
	}

	private LauncherIconFileChooser()
	{
	}

	private record Request(Activity launcher, Object token, BiConsumer<Uri, Runnable> result)
	{

	}
}
