/*
 * Panel contract: attach a view, show, hide, pause, resume, expose renderer.
 */
package app.callback2;

import android.view.View;

public interface PanelController {


	void attachView(View view);

	void show();

	void hide();

	app.organizer.DialogState getRenderer();

	void pause();

	void resume();
}
