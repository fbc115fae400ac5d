/*
 * Receives the JSON reply to the image-link request sent by SearchActivity.loadImages and reads
 * its url, imageUrl and index. It then passes imageUrl and a new ImageTarget, which carries all
 * three values and this callback, to the chained call that starts from c.b.a.c_2.
 */
package ir.bravalia.shafadoc;

import org.json.JSONException;
import org.json.JSONObject;

class ImageLinkCallback implements ResponseCallback<String> {
    final SearchActivity activity;
    /**
     * Page number captured when the request was made; ImageTarget uses it to place the item among
     * that page's rows.
     */
    final int page;

    ImageLinkCallback(SearchActivity activity, int page) {
        this.activity = activity;
        this.page = page;
    }

    @Override
    public void onError(String error) {

    }

    @Override
    public void onSuccess(String response) {
        try {
            JSONObject jobj = new JSONObject(response);
            String url = jobj.getString("url");
            String imageUrl = jobj.getString("imageUrl");
            int index = jobj.getInt("index");
            c.b.a.c_2.t(activity.getApplicationContext()).t(imageUrl)
                    .r0(new ImageTarget(this, url, imageUrl, index));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
