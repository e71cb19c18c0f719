/*
 * Leaderboard response made of categories, each holding a title, optional display flags, the
 * current user's rank and a list of top users. TopUser extends UserRank with photo, team, friend
 * id and badges, so the user's own entry and each top entry share rank, name, score, distance and
 * state. Boxed fields stay null when not set.
 */
package com.talvario.drivewell.model.types;

import java.io.Serializable;
import java.util.List;

public class Leaderboard extends AppServerResponse {
    public List<Category> categories;

    public static class Category implements Serializable {
        public String title;
        public Integer count;
        public Boolean displayCount;
        public Boolean displayInviteFriends;
        public Boolean displayStateColumn;
        public String description;
        public Boolean hideUserExpansion;
        public UserRank userRank;
        public List<TopUser> topUsers;
        public String navLabel;

        /**
         * Sets only title, count, userRank and topUsers, so the display flags, description and
         * navLabel stay null.
         */
        public Category(String title, Integer count, UserRank userRank, List<TopUser> topUsers) {
            this.title = title;
            this.count = count;
            this.userRank = userRank;
            this.topUsers = topUsers;
        }
    }

    public static class UserRank {
        public Integer rank;
        public String name;
        public Float score;
        public String state;
        public Float distance;
        public String description;

        /**
         * Leaves every field null, to be filled in afterwards.
         */
        public UserRank() {

        }

        public UserRank(Integer rank, String name, Float score, Float distance, String state) {
            this.rank = rank;
            this.name = name;
            this.score = score;
            this.distance = distance;
            this.state = state;
        }

        @Override
        public String toString() {
            return "UserRank{" +
                    "rank='" + rank + '\'' +
                    ", name='" + name + '\'' +
                    ", score='" + score + '\'' +
                    ", state='" + state + '\'' +
                    ", distance='" + distance + '\'' +
                    ", description='" + description + '\'' +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            UserRank userRank = (UserRank) o;

            // Compares rank, name, score and distance, while state and description are ignored.
            if (rank != null ? !rank.equals(userRank.rank) : userRank.rank != null) return false;
            if (name != null ? !name.equals(userRank.name) : userRank.name != null) return false;
            // Float.equals compares bit patterns, so NaN equals NaN, but 0.0f and -0.0f differ.
            if (score != null ? !score.equals(userRank.score) : userRank.score != null) return false;
            return !(distance != null ? !distance.equals(userRank.distance) : userRank.distance != null);

        }

        @Override
        public int hashCode() {
            // Hashes only rank, name and score, a subset of what equals compares, so equal objects
            // still get equal hashes.
            int result = rank != null ? rank.hashCode() : 0;
            result = 31 * result + (name != null ? name.hashCode() : 0);
            result = 31 * result + (score != null ? score.hashCode() : 0);
            return result;
        }
    }

    /**
     * Inherits equals and hashCode, so two top users with the same rank, name, score and distance
     * are equal even if photoUrl or friendId differ. The getClass check keeps a TopUser from ever
     * equalling a plain UserRank.
     */
    public static class TopUser extends UserRank {
        public String photoUrl;
        public String team;
        public Boolean isYou;
        /**
         * A primitive int, so it reads 0 when not provided, unlike the boxed fields.
         */
        public int friendId;
        public List<Badge> badges;

        public TopUser(Integer rank, String name, Float score, Float distance, String state, String photoUrl, int friend_id) {
            super(rank, name, score, distance, state);
            this.photoUrl = photoUrl;
            this.friendId = friend_id;
        }

        @Override
        public String toString() {
            // Prints the UserRank label and leaves out photoUrl, team, isYou and badges.
            return "UserRank{" +
                    "rank='" + rank + '\'' +
                    ", name='" + name + '\'' +
                    ", score='" + score + '\'' +
                    ", state='" + state + '\'' +
                    ", distance='" + distance + '\'' +
                    ", description='" + description + '\'' +
                    ", friend_id =" + friendId + '\'' +
                    '}';
        }
    }
}
