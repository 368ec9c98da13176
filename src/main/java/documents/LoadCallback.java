/*
 * Receives the whole list a load task produced, once it finishes.
 */
package documents;

import java.util.List;

public interface LoadCallback<T> {
	void onResultCallback(List<T> result);
}
