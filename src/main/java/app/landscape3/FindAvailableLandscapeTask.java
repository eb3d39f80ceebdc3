/*
 * Searches for the first free landscape name of the form "p" plus a number, counting up from the
 * saved author landscape counter. Whether a name is taken is asked of a checker chosen by whether
 * storage settings are enabled. On success the name and its number are kept for getName and
 * getCounter; otherwise the task finishes with an error.
 */
package app.landscape3;

import app.core2.LoggerKt;
import app.state2.StorageSettings;

import rs.lib.mp.RsError;
import rs.lib.mp.task.ResultTask;

import yo.lib.mp.model.options.GeneralSettings;

public final class FindAvailableLandscapeTask extends ResultTask<String> {
  private long counter;
  private String name;

  @Override
  public String getName() {
    return this.name;
  }

  private final NameChecker createNameChecker() throws Exception {
      NameChecker nameChecker;
      if (StorageSettings.isEnabled()) {
          nameChecker = new SettingsNameChecker();
      } else {
          nameChecker = new DefaultNameChecker();
      }
      return nameChecker;
  }
  
  @Override
  public void doRun() {
    // For example, a saved counter of 4 makes "p5" the first candidate, then "p6" while "p5" is
    // taken, and so on.
    long counter = GeneralSettings.getSavedAuthorLandscapeCounter();
    search:
    {
      try {
        NameChecker nameChecker = createNameChecker();
        String name;
        // Try "p1", "p2", ... until a name is found that is not taken yet
        do {
          long number = counter + 1;
          // Leaving the block here keeps the name null, so the error branch below runs.
          if (number >= Long.MAX_VALUE) break search;
          name = "p" + number;
          counter = number;
        }
        while (nameChecker.isNameTaken(name));
        this.setName(name);
        // Written only on success, so getCounter returns the number inside the found name.
        this.counter = counter;
      } catch (Exception e) {
        // A failure while creating the checker or asking it also leaves the name unset and ends in
        // the error below.
        LoggerKt.logException(e);
      }
    }
    if (this.getName() == null) {
      this.errorFinish(new RsError("FindAvailableLandscapeName", "Problem finding available name"));
    }
  }

  public final long getCounter() {
    return this.counter;
  }

  public void setName(String name) {
    this.name = name;
  }
}
