package com.zalnovio.app.pages.instagram.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * An Instagram page: feeds of a user's photos, or (with a relation type) of the users who follow
 * or are followed by a user.
 */
public interface IInstagramPageData extends IPageData<IInstagramPageData.IInstagramFeedData> {

	public IInstagramFeedData getCurrentContent();

	/**
	 * A photos feed copied from the given one's title, type, user name and extra info.
	 */
	public IInstagramFeedData createFeed(IInstagramFeedData feed);

	/**
	 * A copy of this page whose only feed is the given one.
	 */
	public IInstagramPageData cloneData(IInstagramFeedData feed);

	public interface IInstagramHeader {
		public String getDisplayName();
		public String getUsername();
		public String getAlbumName();
		public String getProfilePictureUrl();
		public int getTotalPhotos();
		public int getTotalFollowers();
		public int getTotalFollows();
	}

	public interface IInstagramFeedData extends IPageData.IPageFeedData<IInstagramHeader, IInstagramFeedItemData> {
		public String getType();
		public JSONObject getExtraInfo();
		public String getUserName();
		public void setUserName(String userName);

		/**
		 * "followed-by" or "follows" makes this a feed of users; null, of photos.
		 */
		public void setRelationType(String relationType);
	}

	/**
	 * A photo, or a user in a likes, comments, followers or following list.
	 */
	public interface IInstagramFeedItemData {
		/**
		 * For a user in a list, the id that InstagramFollowListFragment opens as a photo grid and
		 * reports in usage.
		 */
		public String getId();
		/**
		 * For a user in a followers or following list, the user name shown in the row.
		 */
		public String getTitle();
		public String getDescription();
		/**
		 * Milliseconds, unlike the live album photo time, which is in seconds.
		 */
		public long getTimeInMilliSeconds();
		public String getLargestImage();
		public String getThumbnailImage();
		public SocialInfo getSocialInfo();
		public int getTotalLikes();
		public int getTotalComments();

		/**
		 * Builds the likes list from the photo's data, once.
		 */
		public void parseLikes();

		/**
		 * Builds the comments list from the photo's data, once.
		 */
		public void parseComments();
		/**
		 * Filled by parseLikes and parseComments, so call those before reading the lists.
		 */
		public LinkedList<IInstagramFeedItemData> getLikesItemsList();
		public LinkedList<IInstagramFeedItemData> getCommentsItemsList();
		public String getUsername();
		public String getDisplayName();
		/**
		 * Shown as the row image in the followers and following lists.
		 */
		public String getProfilePictureUrl();

		/**
		 * A comment's text, for a user in a comments list.
		 */
		public String getComment();
	}
}
