/*
 * Builds a fixed in-memory table of step outcomes keyed by step id when constructed, and answers
 * lookups from it.
 */
package com.melnenix.echos.server.stub.domain.service.command;

import com.melnenix.echos.server.api.domain.service.command.CommandEventDetailType;
import com.melnenix.echos.server.api.domain.service.command.CommandStatus;

import java.util.HashMap;
import java.util.Map;

public class StubDataRepository {

    Map<String, StepStubData> stepData = new HashMap<>();

    /**
     * Both entries end in FAILED after 3000 ms, and each is stored under its own step id, so only
     * steps carrying exactly that id match.
     */
    public StubDataRepository() {

        StepStubData d = new StepStubData();
        d.setStepId("10.10.40.200");
        d.setCompletionStatus(CommandStatus.FAILED);
        d.setStepRunTime(3000);
        d.setSummary("Host Validation Failed");
        d.setDetail("Agent is unreachable");
        d.setDetailType(CommandEventDetailType.TEXT);
        stepData.put(d.getStepId(), d);

        StepStubData d1 = new StepStubData();
        d1.setStepId("INSTALL-Contracts1");
        d1.setCompletionStatus(CommandStatus.FAILED);
        d1.setStepRunTime(3000);
        d1.setSummary("Not enough disk space to install contracts module");
        d1.setDetail("Not enough disk space to install contracts module");
        d1.setDetailType(CommandEventDetailType.TEXT);
        stepData.put(d1.getStepId(), d1);
    }

    /**
     * Returns null for ids with no entry, which the processors treat as a default success after
     * oneStepRunTime.
     */
    public StepStubData getStubDataByStepId(String id) {
        return stepData.get(id);
    }

}
