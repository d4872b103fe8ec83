/*
 * Binds a list of Folder objects to rows of the list_item layout, showing each folder's name in
 * tvName and its path in tvInfo.
 */
package music.simple.spirit.com.simplemusic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import music.simple.spirit.com.simplemusic.model.Folder;

/**
 * The adapter of the folder list: each row shows the folder's name and its path.
 */
public class FolderListViewAdapter extends ArrayAdapter<Folder> {

    public FolderListViewAdapter(Context pContext, List<Folder> pFolderList) {
        // Given these resource ids, ArrayAdapter inflates list_item and fills tvName from the
        // folder's toString(). getView then overwrites that text, so toString never shows.
        super(pContext, R.layout.list_item, R.id.tvName, pFolderList);
    }

    @Override
    public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
        // The base call inflates a new row or reuses pConvertView, so both TextViews are set on
        // every call to replace a recycled row's old text.
        View view = super.getView(pPosition, pConvertView, pParent);
        Folder folder = getItem(pPosition);
        ((TextView) view.findViewById(R.id.tvName)).setText(folder.name);
        ((TextView) view.findViewById(R.id.tvInfo)).setText(folder.path);
        return view;
    }
}
