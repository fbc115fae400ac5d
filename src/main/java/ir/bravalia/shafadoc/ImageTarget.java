/*
 * Turns one image-link result into an ImageItem and inserts it into the SearchActivity results
 * adapter, at a position computed from the request's page, the item's index and the number of
 * image items already inserted.
 */
package ir.bravalia.shafadoc;

import android.graphics.drawable.Drawable;

import c.b.a.q.k.b_2;

import ir.bravalia.shafadoc.Models.ImageItem;

class ImageTarget extends c.b.a.q.j.c_2<Drawable> {
    final ImageLinkCallback linkCallback;
    final String url, imageUrl;
    final int index;

    ImageTarget(ImageLinkCallback linkCallback, String url, String imageUrl, int index) {
        this.linkCallback = linkCallback;
        this.url = url;
        this.imageUrl = imageUrl;
        this.index = index;
    }

    @Override
    public void c(Drawable resource, b_2<? super Drawable> transition) {
        ImageItem item = new ImageItem();
        item.url = url;
        item.imageUrl = imageUrl;
        item.index = index;

        final int page = linkCallback.page;
        // Position is (page - 1) * 10 + index + imageOffset: with page 2, index 3 and one earlier
        // insertion it is 10 + 3 + 1 = 14; the offset covers rows pushed down by earlier inserts
        // and is incremented right after.
        linkCallback.activity.adapter.insertImageItem(item,
                (page - 1) * 10 + item.index + linkCallback.activity.imageOffset);
        linkCallback.activity.imageOffset++;
    }

    @Override
    public void g(Drawable placeholder) {

    }
}
