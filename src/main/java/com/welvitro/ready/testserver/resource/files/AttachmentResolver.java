/*
 * Tracks attachments on REST and SOAP request steps until a file with the same name is uploaded.
 * Each matching attachment is dropped from the list, and its temporary path is added to the
 * caller's file list. The names of the remaining attachments form the unresolved set. The
 * attachment objects themselves are not changed here.
 */
package com.welvitro.ready.testserver.resource.files;

import com.eviware.soapui.impl.wsdl.teststeps.RestTestRequestStep;
import com.eviware.soapui.impl.wsdl.teststeps.WsdlTestRequestStep;
import com.eviware.soapui.model.iface.Attachment;
import com.eviware.soapui.model.testsuite.TestStep;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class AttachmentResolver implements FileResolver {
    /**
     * Copy-on-write list, so resolveFile can remove entries while iterating; its iterator works on
     * a snapshot.
     */
    private final List<Attachment> attachments;

    public AttachmentResolver(List<TestStep> steps) {
        attachments = collectAttachments(steps);
    }

    /**
     * Other step types contribute nothing, so a step list without request steps yields no
     * attachments and no unresolved names.
     */
    private List<Attachment> collectAttachments(List<TestStep> testSteps) {

        List<Attachment> attachmentList = new CopyOnWriteArrayList<Attachment>();
        for (TestStep testStep : testSteps) {
            if (testStep instanceof RestTestRequestStep) {
                RestTestRequestStep restTestRequestStep = (RestTestRequestStep) testStep;
                Collections.addAll(attachmentList, restTestRequestStep.getTestRequest().getAttachments());
            } else if (testStep instanceof WsdlTestRequestStep) {
                WsdlTestRequestStep wsdlTestRequestStep = (WsdlTestRequestStep) testStep;
                Collections.addAll(attachmentList, wsdlTestRequestStep.getTestRequest().getAttachments());
            }
        }

        return attachmentList;
    }

    @Override
    public void resolveFile(String executionID, String fileName, List<File> files) {
        // Every attachment with this name matches. Two attachments both named "a.txt" are both
        // removed and add two File entries for the same path.
        for (Attachment attachment : attachments) {
            if (fileName.equals(attachment.getName())) {
                // Builds the path java.io.tmpdir/executionID/fileName, e.g. tmpdir/e1/a.txt.
                String tempFilePathName = FileAttachments.createFileName(executionID, fileName);
                attachments.remove(attachment);
                files.add(new File(tempFilePathName));
            }
        }
    }

    @Override
    public Set<String> getUnresolvedFileNames() {
        Set<String> result = new HashSet<String>();
        for (Attachment attachment : attachments) {
            result.add(attachment.getName());
        }

        return result;
    }
}
