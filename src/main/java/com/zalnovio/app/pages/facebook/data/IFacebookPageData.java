package com.zalnovio.app.pages.facebook.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

/**
 * A Facebook page: its feeds are walls (a header and posts), and each post is itself a feed of
 * its comments.
 */
public interface IFacebookPageData extends IPageData<IFacebookPageData.IFacebookFeedData> {

	public IFacebookFeedData getCurrentContent();

	public interface IUser {
		public String getName();
		public String getAccountName();
		public String getImageUrl();
	}

	/**
	 * A post or a comment the user can like.
	 */
	public interface IFacebookLikeableItem {
		/**
		 * The Graph id actions target: likes go to "<id>/likes" and comments to "<id>/comments".
		 */
		public String getObjectId();
		public int getLikesCount();
		public boolean wasLiked();
		public void setWasLiked(boolean wasLiked);
	}

	/**
	 * The wall's owner: the page's name, picture, category and likes.
	 */
	public interface IFacebookHeader {
		public IUser getUser();
		public String getTitle();
		public String getPicture();
		public String getCategory();
		public int getLikesCount();
	}

	/**
	 * One wall: its header and posts.
	 */
	public interface IFacebookFeedData extends IPageData.IPageFeedData<IFacebookHeader, IFacebookFeedItemData>, IPageData<IFacebookFeedItemData> {
		/**
		 * Also page data of posts, so the comments controller can use the wall as its page data
		 * and the post as its active feed.
		 */
		public IUser getUser();
		public IFacebookFeedItemData getCurrentContent();
	}

	/**
	 * One post, the feed of its comments.
	 */
	public interface IFacebookFeedItemData extends IPageData.IPageFeedData<IFacebookFeedItemData, IFacebookCommentData>, IFacebookLikeableItem {

		public interface LikesCallback {
			public void updateLikes(int likesCount);
		}

		/**
		 * A post is a feed whose header is the post itself and whose rows are its comments.
		 */
		public IUser getUser();
		public String getDescription();
		public long getTimeInMilliSeconds();
		public SocialInfo getShareInfo();
		public String getPicture();
		public String getVideoUrl();
		public String getMessage();
		public String getName();
		public String getLink();
		public String getType();
		public boolean getIsCommentable();
		public boolean getIsLikeable();
		public int getCommentsCount();

		/**
		 * Counts one more comment, after the user's comment was posted.
		 */
		public void updateComment();
		public boolean getCommentsPlusSign();
		public void setCommentsPlusSign(Boolean plusSign);
		public boolean getLikesPlusSign();
		public void setLikesPlusSign(Boolean plusSign);

		/**
		 * Asks the likes service for the post's likes count; the callback gets it on success.
		 */
		public void getLikesCount(LikesCallback likesCallback);
	}

	/**
	 * The header of the comments screen: the post, whose comments count the comments service
	 * updates.
	 */
	public interface IFacebookCommentsHeader extends IFacebookFeedItemData {
		public void updateCommentsCount(int commentsCount);
	}

	public interface IFacebookCommentData extends IFacebookLikeableItem {
		public String getCommentMessage();
		public String getFromPicture();
		public String getFromName();
		public long getTime();
	}
}
