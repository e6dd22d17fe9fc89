package com.sococare.authorManager;

/**
 * The agent an author's new item sticks to: the id and e-mail (login) of that agent.
 */
public interface AgentData
{
	/**
	 * A Long, so callers must allow for a null id.
	 */
	Long getAgentId();

	String getAgentEmail();
}
