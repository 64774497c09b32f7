/*
 * Registers the SDK's built-in parts when the plugin is registered: four renderer providers, a
 * player view plugin that supplies a subtitle view, the default subtitle manager and four player
 * plugins. The subtitle view component creates a SubtitleView, gives it the module's view id and
 * adds it straight to the PlayerView.
 */
package com.branovex.android.player;

import com.branovex.android.PlayerSDK;
import com.branovex.android.PluginBase;
import com.branovex.android.subtitles.DefaultSubtitleManager;
import com.branovex.android.ui.ViewComponentHolder;
import com.branovex.resources.IdResources;
import com.google.android.exoplayer2.ui.SubtitleView;

/**
 * Module that registers the player plugins and components, including the subtitle view and the subtitle manager.
 */
public final class SubtitleModule extends PluginBase {
	/**
	 * Id of the subtitle view inside the root view of the playerview.
	 */
	public final static int subtitleViewId = IdResources.presto_exo_subtitle_view;

	/**
	 * Default subtitle component.
	 */
	private static class SubtitleViewComponent extends ViewComponentHolder<SubtitleView> {

		@Override
		public int getViewId() {
			return 0;
		}

		@Override
		protected void attachView(PlayerView forPlayer, SubtitleView view) {
			// getRootView returns the PlayerView itself, so the subtitle view is appended as a
			// direct child after the video container that sits at index 0, and draws on top of it.
			forPlayer.getRootView().addView(view);
		}

		@Override
		protected SubtitleView createView(PlayerView playerView) {
			return new SubtitleView(playerView.getContext());
		}

		@Override
		protected int provideViewId() {
			return subtitleViewId;
		}

		@Override
		public Class id() {
			// findComponent matches this value exactly, so this component is found with
			// ViewComponentHolder.class.
			return ViewComponentHolder.class;
		}
	}

	/**
	 * Component factory for the subtitle view component
	 */
	private static class SubtitleComponentFactory implements PlayerViewPlugin {
		@Override
		public PlayerViewComponent createComponent() {
			return new SubtitleViewComponent();
		}

		@Override
		public String toString() {
			return "DefaultSubtitlesViewComponent";
		}
	}

	@Override
	protected void onRegister() {
		PlayerSDK.registerRenderer(new DefaultRendererProvider());
		PlayerSDK.registerRenderer(new WidevineSessionFactory());
		PlayerSDK.registerRenderer(new DrmProviderFactory());
		PlayerSDK.registerRenderer(new DefaultSubtitleComponent());
		PlayerSDK.registerPlayerViewPlugin(new SubtitleComponentFactory());

		// Replaces any subtitle manager assigned before this call.
		PlayerSDK.subtitleManager = new DefaultSubtitleManager();
		PlayerSDK.registerPlayerPlugin(new DashPlugin());
		PlayerSDK.registerPlayerPlugin(new HlsPlayerPlugin());
		PlayerSDK.registerPlayerPlugin(new SsPlugin());
		PlayerSDK.registerPlayerPlugin(new ExtractorPlayerPlugin());
	}
}
