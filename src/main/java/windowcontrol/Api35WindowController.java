package windowcontrol;

import android.view.Window;

import viewutil.ViewWrapper;

/** SDK 35 and up: the WindowInsetsController calls are those of SDK 30. */
public class Api35WindowController extends Api30WindowController {
    public Api35WindowController(Window window, ViewWrapper content) {
        super(window, content);
    }
}
