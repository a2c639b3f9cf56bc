/*
 * Holds a forum's board counts as nullable integers, which ForumService.getStatistics fills from
 * the server's statistics struct.
 */
package app.forum.data.model;

/**
 * The board statistics of a forum module; a field is null when the server does not report it.
 */
public class ForumStatistics
{
    public Integer totalThreads;
    public Integer totalPosts;
    public Integer totalMembers;
    public Integer activeMembers;
    public Integer totalOnline;
    public Integer guestOnline;
}
