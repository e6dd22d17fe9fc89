<#-- Chat transcript mailed to the customer and the profile's addresses (HandleChatMessages.processCustomerChatTranscript). -->
<html><body>
<p><b>${chatSubject!""}</b><br/>${customerName!""}<br/>
${startChatTS?number_to_datetime?string("yyyy-MM-dd HH:mm:ss")} - ${endChatTS?number_to_datetime?string("yyyy-MM-dd HH:mm:ss")}</p>
<#list msgList![] as msg>
<p>${msg.timestamp?number_to_datetime?string("HH:mm:ss")} <b>${msg.displayName!""}</b>: ${msg.content!""}</p>
</#list>
</body></html>
