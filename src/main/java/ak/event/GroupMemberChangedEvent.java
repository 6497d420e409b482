package ak.event;

/**
 * Members of a group changed. The chat's status line shows the member count, so subscribers of
 * UpdateSendStatusEvent receive it too.
 */
public class GroupMemberChangedEvent extends UpdateSendStatusEvent {
}
