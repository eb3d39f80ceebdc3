/*
 * Holds one Android Configuration, exposed as the read-only configuration property.
 */
package landscape

import android.content.res.Configuration

class ConfigurationEvent(val configuration: Configuration)
