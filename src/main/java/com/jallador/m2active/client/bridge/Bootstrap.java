/*
 * Starts and stops the Lua scripting runtime. start() creates a Kahlua LuaState that writes to
 * System.out, registers every script-visible module and type with it, installs the debug hook, and
 * then loads the module named "bootstrap". registerModules first gives the VM to ScriptModule,
 * then defines the global import function and calls each module's registration in a fixed order.
 * stop() resets the module registry and clears the static VM reference, while removeBootFiles
 * deletes three named resources through ResourceUtil.
 */
package com.jallador.m2active.client.bridge;

import com.jallador.m2active.client.android.ui.ContactManager;
import com.jallador.m2active.client.android.contacts.Contact;
import com.jallador.m2active.client.bridge.EmailClient;
import com.jallador.m2active.client.android.media.MediaPicker;
import com.jallador.m2active.client.android.ui.ActivityIndicator;
import com.jallador.m2active.client.android.ui.AlertWidget;
import com.jallador.m2active.client.android.ui.BaseView;
import com.jallador.m2active.client.android.ui.ButtonView;
import com.jallador.m2active.client.android.ui.Carousel;
import com.jallador.m2active.client.network.ConnectionTypeMonitor;
import com.jallador.m2active.client.android.ui.ContainerView;
import com.jallador.m2active.client.android.ui.ControllerView;
import com.jallador.m2active.client.android.ui.DatePickerHandler;
import com.jallador.m2active.client.android.ui.DocumentHandler;
import com.jallador.m2active.client.bridge.Email;
import com.jallador.m2active.client.android.ui.HorizontalScroll;
import com.jallador.m2active.client.android.ui.ImageComponent;
import com.jallador.m2active.client.android.ui.LabelView;
import com.jallador.m2active.client.android.ui.LayoutView;
import com.jallador.m2active.client.android.ui.NavigationController;
import com.jallador.m2active.client.android.ui.ProgressView;
import com.jallador.m2active.client.android.ui.ScreenManager;
import com.jallador.m2active.client.android.ui.ScrollViewComponent;
import com.jallador.m2active.client.android.ui.SwitchComponent;
import com.jallador.m2active.client.android.ui.TabControllerView;
import com.jallador.m2active.client.android.ui.TableView;
import com.jallador.m2active.client.android.ui.TextFieldWidget;
import com.jallador.m2active.client.android.ui.TextViewWidget;
import com.jallador.m2active.client.android.ui.VerticalScrollComponent;
import com.jallador.m2active.client.android.ui.VideoWidget;
import com.jallador.m2active.client.android.ui.WebViewWidget;
import com.jallador.m2active.client.android.layout.LayoutManagers;
import com.jallador.m2active.client.android.layout.ScriptLayout;
import com.jallador.m2active.client.b.crypto.CryptoKey;
import com.jallador.m2active.client.b.crypto.CryptoLib;
import com.jallador.m2active.client.b.components.ComponentImporter;
import com.jallador.m2active.client.file.FileEntry;
import com.jallador.m2active.client.file.FileManager;
import com.jallador.m2active.client.httpimageview.HttpImageView;
import com.jallador.m2active.client.android.media.ImageSource;
import com.jallador.m2active.client.android.media.audio.AudioPlayer;
import com.jallador.m2active.client.android.location.LocationData;
import com.jallador.m2active.client.android.location.LocationProvider;
import com.jallador.m2active.client.http.DeleteOperation;
import com.jallador.m2active.client.http.GetOperation;
import com.jallador.m2active.client.http.HeadOperation;
import com.jallador.m2active.client.http.HttpClientModule;
import com.jallador.m2active.client.http.HttpOperation;
import com.jallador.m2active.client.http.HttpPostOperation;
import com.jallador.m2active.client.http.HttpPutOperation;
import com.jallador.m2active.client.push.PushBridge;
import com.jallador.m2active.client.payment.Store;
import com.jallador.m2active.client.util.ResourceUtil;
import com.jallador.m2active.debug.DebugHook;
import com.jallador.m2active.logging.LoggerLibrary;
import se.krka.kahlua.vm.LuaState;

/**
 * All members are static, so one VM exists per process, reachable through the public console
 * field.
 */
public class Bootstrap {
	
	private static final String TAG = Bootstrap.class.getSimpleName();
	/**
	 * Null before start() and after stop().
	 */
	public static LuaState console;

	public static void start() {
		
		console = new LuaState(System.out);

        // Modules are registered before any script runs, so the bootstrap module can use every
        // class and function defined here.
        registerModules(console);

		// The debug hook is installed after registration and before the first module load.
		DebugHook.install();

		// Goes through ModuleRegistry, which registerModules has just registered.
		ModuleRegistry.loadModule("bootstrap");
	}
	
	private static void registerModules(final LuaState vm) {
		// The ScriptModule define calls used by the registrations (as in CryptoLib.register) take
		// no VM argument, so the VM must be set here before any of them runs.
		ScriptModule.setVm(vm);
		
		// import is defined as a global function rather than as a member of a registered class.
		ScriptModule.defineGlobalFunction("import", new ComponentImporter());
		ModuleRegistry.register();
		RuntimeModule.register();
		LocaleManager.register();
		ScreenManager.register();
		PlatformModule.register();
		ScriptLayout.registerScriptLayout();
		LayoutManagers.registerLayouts();
		BaseView.registerProperties();
		ContainerView.registerContainerView();
		LayoutView.registerMembers();
		// A few entries use initialize or init instead of register; each is still called only
		// once, at this point in the sequence.
		ImageManager.initialize();
		FontManager.register();
		LabelView.register();
		TextViewWidget.registerTextView();
		TableView.register();
		ButtonView.register();
		AlertWidget.register();
		ControllerView.registerControllerView();
		TabControllerView.registerFunctions();
		DeviceInfo.register();
		ModelController.register();
		NavigationController.register();
		ImageComponent.register();
		WebViewWidget.register();
		VideoWidget.register();
		HttpClientModule.registerCommands();
		HttpOperation.registerDefaults();
		GetOperation.register();
		HeadOperation.register();
		HttpPostOperation.register();
		DeleteOperation.registerDelete();
		HttpPutOperation.register();
		ScrollViewComponent.register();
		TextFieldWidget.registerTextField();
		ActivityIndicator.register();
		FileEntry.register();
		FileManager.register();
		Contact.register();
		EmailClient.register();
		Email.register();
		DatePickerHandler.register();
		ContactManager.registerModule();
		DocumentHandler.register();
		AudioPlayer.register();
		ConnectionTypeMonitor.initialize();
		AlarmModule.init();
		LocationProvider.register();
		LocationData.register();
		MediaPicker.register();
		ImageSource.register();
		// Defines the Crypto class, creates its shared instance, and is followed by CryptoKey, the
		// type the signature functions expect as a key argument.
		CryptoLib.register();
		CryptoKey.register();
		Carousel.register();
		PushBridge.registerHandlers();
		// These three types are referenced by fully qualified name because their package is not
		// imported.
		com.jallador.m2active.client.android.d.markers.Coordinate.register();
		com.jallador.m2active.client.android.d.markers.MapView.registerTypes();
		com.jallador.m2active.client.android.d.markers.PoiMarker.registerType();
		KeyboardManager.register();
		ProgressView.register();
		JSON.register();
		Store.init();
		LoggerLibrary.install();
		SwitchComponent.register();
		// The Crypto functions create ByteArray values only when called, so ByteArray may be
		// registered after CryptoLib.
		ByteArray.register();
		HorizontalScroll.register();
		VerticalScrollComponent.register();
		HttpImageView.register();
	}

	/**
	 * Deletes the three named resources; neither start() nor stop() calls this method.
	 */
	public static void removeBootFiles() {
		ResourceUtil.delete("BuildInfo.lbc");
		ResourceUtil.delete("Profile.lbc");
		ResourceUtil.delete("bootstrap.lbc");
	}
	
	/**
	 * Resets the registry and clears console, but leaves the VM set on ScriptModule untouched.
	 */
	public static final void stop() {
		ModuleRegistry.reset();
		console = null;
	}
	
}
