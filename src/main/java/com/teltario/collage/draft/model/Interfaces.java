/*
 * Groups callback interfaces that report the end of content loading, template creation and
 * background creation with a success flag and their results, and a sync that hands over
 * recommendation and work item lists.
 */
package com.teltario.collage.draft.model;

import android.os.Bundle;

import com.teltario.collage.draft.mywork.MyWorkItem;
import com.teltario.collage.draft.recommand.RecommendInfoItem;
import com.teltario.collage.draft.recommand.RecommendItem;

import java.util.List;

public class Interfaces {

	public interface ContentVendorCallBack{
		void onLoadFinish( boolean isSuccess,Bundle mBundle,int category);
	}

	public interface CreateTemplateCallBack{
		void onCreateFinish(boolean isSuccess, RecommendItem item, RecommendInfoItem mInfoItem,int category);
	}

	public interface CreateTemplateBackgroundCallBack{
		void onCreateSuccess(boolean isSuccess,int position);
	}

	public interface SyncItemCallBack{
		void onSync(List<RecommendItem> recommandItems,List<MyWorkItem> mMyWorkItemList);
	}
}
