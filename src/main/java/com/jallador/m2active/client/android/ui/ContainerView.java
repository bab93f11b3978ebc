/*
 * Adds Lua-visible container behaviour to views whose Android widget is a ViewGroup.
 * registerContainerView builds the class on top of View with addSubView, removeAllSubViews and a
 * subViews name. addSubView links the child to this view, loads controller children first,
 * attaches and registers it depending on this view's state, then adds its widget to the Android
 * hierarchy and passes on selection.
 */
package com.jallador.m2active.client.android.ui;

import android.view.ViewGroup;

import com.jallador.m2active.client.android.layout.DisposableRegistry;
import com.jallador.m2active.client.b.errors.ArgumentCountException;

import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.JavaFunction;

/**
 * Class for handling the ContainerView class family.
 */
public class ContainerView extends ViewWidget {

	@Override
	protected String getModuleName() {
		return "ContainerView";
	}

	public static void registerContainerView() {

		registerClass("ContainerView", ContainerView.class);

		inheritClass("View");

		defineFunction("addSubView", new AddSubViewFunction());
		defineFunction("removeAllSubViews", new RemoveAllSubViewsFunction());
		registerName("subViews");

		commitClass();

	}

	public void addSubView(BaseView view) {

		// Only ViewGroup widgets can hold children; anything else throws below.
		if (this.view instanceof ViewGroup) {
			ViewGroup wrapper = (ViewGroup) this.view;
			// A controller child has its view loaded before anything else, so its widget exists by
			// the time getView is called further down.
			if (view instanceof ControllerView)
				((ControllerView) view).postOnLoad();

			// A view already inside another container is rejected, so a view has at most one
			// parent.
			if (view.parent != null) {
				throw new RuntimeException("Double parented view");
			}

			view.parent = this;

			subViews.add(view);

			// A child that does not clip turns clipping off on this view's parent, not on this
			// view.
			if (!view.clipView && this.parent != null) {
				this.parent.setClipView(false);
			}

			if (this instanceof ControllerView) {
				// A child keeps an existing page; only pageless children take this controller as
				// their page.
				if (view.page == null) {
					view.page = (ControllerView) this;
				}
			}

			// The child is attached only when this container is pressed or in one of the lifecycle
			// states checked here, before its widget is added to the group.
			if (pressed || lifecycleState == 0
					|| lifecycleState == 1) {
				view.attach();
			}

			wrapper.addView(view.getView());

			if (pressed || lifecycleState == 1) {
				DisposableRegistry.getInstance().addDisposable(this.view, view);
			}

			// A pressed background colour or selection on the container is passed to the new
			// child.
			if (isPressedBackColorSet() || isSelected()) {
				view.setSelected2(true);
			}

		} else {
			throw new RuntimeException(moduleName
					+ " does not support subviews");
		}

	}

	/**
	 * Lua function for removing all sub views of a view.
	 * <P>
	 * Arguments:
	 * <UL>
	 * <LI>self
	 * </UL>
	 * Return values:
	 * <UL>
	 * <LI>None
	 * </UL>
	 */
	protected final static class RemoveAllSubViewsFunction implements
			JavaFunction {

		@Override
		public int call(LuaCallFrame arguments, int argumentCount) {

			if (argumentCount != 1) {

				throw new ArgumentCountException(1,
						argumentCount, "self");

			}

			BaseView self = (BaseView) arguments.get(0);

			self.destroyChildren();

			return 0;

		}

	}

	/** Lua function for adding sub views to views */
	protected static class AddSubViewFunction implements JavaFunction {

		@Override
		public int call(LuaCallFrame arguments, int argumentCount) {

			// Accepts two or three arguments; the third is an optional layout hint.
			if (argumentCount != 2
					&& argumentCount != 3) {
				throw new ArgumentCountException(3,
						argumentCount,
						"self, view, [layouthint]");
			}

			ContainerView view = (ContainerView) arguments.get(0);

			BaseView subView = (BaseView) arguments.get(1);

			view.addSubView(subView);

			if (argumentCount == 3) {
				// The hint is set after the child is added and truncated to int, so 2.7 becomes 2.
				subView.setLayoutHint(((Double) arguments.get(2)).intValue());
			}

			return 0;

		}

	}

}
