package documents;

import java.util.List;

public interface LoadCallback<DocItem> {
	void onResultCallback(List<DocItem> result);
}
