package app.landscape3;

import java.io.File;

import app.landscape5.FileLandscapeRepository;
import yo.lib.mp.model.landscape.LandscapeInfo;

/**
 * A name is taken when the author landscape folder holds a landscape file of that name.
 */
final class DefaultNameChecker implements NameChecker {
  @Override
  public boolean isNameTaken(String name) {
    File dir = new File(FileLandscapeRepository.Companion.resolveDirForType(1));
    return new File(dir, name + LandscapeInfo.FILE_NAME_SUFFIX).exists();
  }
}
