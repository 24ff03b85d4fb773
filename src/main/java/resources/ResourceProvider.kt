/*
 * Wraps Resources so shared code can read strings.
 */
package resources

import android.content.res.Resources

class ResourceProvider(val resources: Resources)
