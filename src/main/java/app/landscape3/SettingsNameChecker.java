package app.landscape3;

import androidx.documentfile.provider.DocumentFile;

import app.state2.AppServices;
import landscape2.LandscapeStorage;
import yo.lib.mp.model.landscape.LandscapeInfo;

/**
 * A name is taken when the chosen storage folder's "my" folder holds a landscape file of that name.
 */
final class SettingsNameChecker implements NameChecker {
  @Override
  public boolean isNameTaken(String name) {
    DocumentFile dir = AppServices.landscapeStorage.getDir(LandscapeStorage.DirType.MY);
    return dir != null && dir.findFile(name + LandscapeInfo.FILE_NAME_SUFFIX) != null;
  }
}
