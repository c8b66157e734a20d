package extras

import android.content.Intent
import android.os.Bundle
import bundle.WebViewDatasetBundle
import model.WebViewDataset

fun WebViewDataset.toBundle(bundle: Bundle): Bundle = WebViewDatasetBundle.put(this, bundle)

/** The dataset in the intent's extras, or null when it carries none. */
fun Intent.toWebViewDataset(): WebViewDataset? = WebViewDatasetBundle.get(extras)
