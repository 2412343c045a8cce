package co.com.fentator.commons.polls;

import java.util.List;

/**
 * Root of the polls model read from polls-2.json.
 */
public class PollsModel {
    private List<Poll> polls;

    public List<Poll> getPolls() {
        return polls;
    }

    public Poll getPoll(String id) {
        for (Poll poll : polls) {
            if (poll.getId().equals(id)) {
                return poll;
            }
        }
        return null;
    }
}
