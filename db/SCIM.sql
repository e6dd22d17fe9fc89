-- SCC database (tenant id -1 and, in this plainest form, every tenant).
-- Only the tables and columns that the code's SQL uses.

-- StartupProperties.loadSCCconfig (first row only)
CREATE TABLE sccconfig (
  messageBusPath VARCHAR(255),
  ftpPath VARCHAR(255),
  URLpath VARCHAR(255)
);

-- StartupProperties.getServerInformation, MessagingProxy.loadTenants
CREATE TABLE system_resources (
  id INT NOT NULL PRIMARY KEY,
  host VARCHAR(255),
  port INT,
  resource_type INT,
  vcc_dc_id BIGINT
);

-- MessagingProxy.loadTenants, DirectFacebookThread.getTenants, TwitterDirectMsgThread.getTenants
CREATE TABLE tenant_resources (
  tenantId BIGINT NOT NULL,
  current_server INT NOT NULL,
  resource_type INT NOT NULL
);

-- AVAUtils.getTenantZK (LEFT JOIN on tenants.contactsZooKeeperHosts): where the tenant's ZooKeeper hosts are
CREATE TABLE vccdatacenterinfo (
  zookeeper VARCHAR(1024),
  location VARCHAR(255)
);

-- MessagingProxy.loadTenants, Tenants.loadTenant / isExternalRoutingEnabled,
-- Agents.loadUserFromDatabase, Utilities.checkAndLoginAgents.
-- five9domainId must be NOT NULL: 0 = plain (non-VCC) tenant; NULL makes
-- Tenants.getVCCTenantId throw NumberFormatException.
CREATE TABLE tenants (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  deletionTime BIGINT NOT NULL DEFAULT 0,
  five9domainId BIGINT NOT NULL DEFAULT 0,
  five9partitionid BIGINT NOT NULL DEFAULT 0,
  five9accountid BIGINT NOT NULL DEFAULT 0,
  freedomEnabled INT NOT NULL DEFAULT 0,
  webEnabled INT NOT NULL DEFAULT 0,  -- AVAUtils.getTenantInformation (the AVA bot's tenant answer)
  contactsZooKeeperHosts VARCHAR(1024),
  ignoreAgentInteractionLimit INT NOT NULL DEFAULT 0,
  externalRoutingEnabled INT NOT NULL DEFAULT 0,
  telligentVersion INT NOT NULL DEFAULT 6,
  withReplyAuthorCheck INT NOT NULL DEFAULT 0,
  showContentSearch INT NOT NULL DEFAULT 0,
  rnEndPoint VARCHAR(1024),
  rnUsername VARCHAR(255),
  rnPassword VARCHAR(255)
);

-- Agents constructor (loadSocialAppKeys); an empty table leaves the keys null
CREATE TABLE socialappskeys (
  twitterKey VARCHAR(255),
  twitterSecret VARCHAR(255),
  facebookKey VARCHAR(255),
  facebookSecret VARCHAR(255)
);

-- login, status, logout, checkAndLoginAgents, InteractionSearch (users.fname,
-- users.lname, users.five9userid), Tenants.getVCCUserId; Agent.refreshUserChatMessages (externalId, chat accept)
CREATE TABLE users (
  id BIGINT NOT NULL PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  email VARCHAR(255),
  fname VARCHAR(100),
  lname VARCHAR(100),
  deletionTime BIGINT NOT NULL DEFAULT 0,
  password VARCHAR(255),
  role INT NOT NULL DEFAULT 0,
  URLimage VARCHAR(1024),
  loginStatus BIGINT NOT NULL DEFAULT 0,
  showProfiles INT NOT NULL DEFAULT 0,
  accessToken VARCHAR(255),
  accessTokenTTL INT NOT NULL DEFAULT 1440,
  chatName VARCHAR(255),
  chatWelcomeMessage TEXT,
  chatTerminateMessage TEXT,
  five9userId BIGINT NOT NULL DEFAULT 0,
  maxChat INT NOT NULL DEFAULT -1,
  maxEmail INT NOT NULL DEFAULT -1,
  maxSocial INT NOT NULL DEFAULT -1,
  maxOnlineWorkitem INT NOT NULL DEFAULT -1,
  maxOfflineWorkitem INT NOT NULL DEFAULT -1,
  maxCase INT NOT NULL DEFAULT -1,
  maxSMS INT NOT NULL DEFAULT -1,
  chatEnabled INT NOT NULL DEFAULT 1,  -- Agent.isMediaEnabledById (transfer to agent)
  emailEnabled INT NOT NULL DEFAULT 1,
  socialEnabled INT NOT NULL DEFAULT 1,
  externalUserId VARCHAR(255),
  externalId VARCHAR(255),  -- Agent.refreshUserChatMessages (chat transferred to the agent)
  rightNowChatId BIGINT,
  currentStatusId BIGINT NOT NULL DEFAULT 0,
  onVideo INT NOT NULL DEFAULT 0
);

-- Agents.loadUserFromDatabase, Utilities.checkAndLoginAgents (LEFT JOIN on userid)
CREATE TABLE telligentusers (
  userid BIGINT NOT NULL PRIMARY KEY,
  username VARCHAR(255)
);

-- GroupManager.getUserGroups (login), InteractionSearch initialQuery, wallboard totals,
-- Tenants.getVCCGroupId (deletiontime; the Kafka first response of a reply: 1120, 1122)
CREATE TABLE `groups` (
  id BIGINT NOT NULL PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  name VARCHAR(255),
  five9id BIGINT NOT NULL DEFAULT 0,
  deletiontime BIGINT NOT NULL DEFAULT 0  -- Tenants.getSCCGroupId (transfer to group, VCC tenant)
);

-- GroupManager.getUserGroups
CREATE TABLE groupusers (
  groupId BIGINT NOT NULL,
  userId BIGINT NOT NULL,
  PRIMARY KEY (groupId, userId)
);

-- Agents.loadUserSettingsFromDatabase (login), Agents.updateUserSettingsInDB (set settings),
-- Agents.loadLoggedInUsersSettingsFromDatabase (start-up). Defaults = AgentSettings' defaults.
-- The settings UPDATE matches "id = ? AND deletionTime = 0", so the agent needs a row here.
CREATE TABLE usersfilter (
  id BIGINT NOT NULL PRIMARY KEY,
  deletionTime BIGINT NOT NULL DEFAULT 0,
  modificationTime BIGINT NOT NULL DEFAULT 0,
  isFIFO TINYINT NOT NULL DEFAULT 1,
  daterangeStart BIGINT NOT NULL DEFAULT -1,
  daterangeEnd BIGINT NOT NULL DEFAULT -1,
  profileId BIGINT NOT NULL DEFAULT -1,
  refreshRate INT NOT NULL DEFAULT 0,
  dispositionId BIGINT NOT NULL DEFAULT -1,
  clusterId BIGINT NOT NULL DEFAULT -1,
  isSpam INT NOT NULL DEFAULT -1,
  isSentiment INT NOT NULL DEFAULT -1,
  priority INT NOT NULL DEFAULT -1,
  includeMine INT NOT NULL DEFAULT 1,
  lockByUserId BIGINT NOT NULL DEFAULT -1,
  lockByDate BIGINT NOT NULL DEFAULT -1,
  autoLock INT NOT NULL DEFAULT 1,
  sortInfluence INT NOT NULL DEFAULT 0,
  dispositions TEXT NOT NULL DEFAULT '[]',
  clusters TEXT NOT NULL DEFAULT '[]',
  profiles TEXT NOT NULL DEFAULT '[]',
  spams TEXT NOT NULL DEFAULT '[]',
  priorities TEXT NOT NULL DEFAULT '[]',
  sentiments TEXT NOT NULL DEFAULT '[]',
  chatACDtype INT NOT NULL DEFAULT 1,
  emailACDtype INT NOT NULL DEFAULT 1,
  socialACDtype INT NOT NULL DEFAULT 1,
  onlineWorkitemACDtype INT NOT NULL DEFAULT 1,
  offlineWorkitemACDtype INT NOT NULL DEFAULT 1,
  caseACDtype INT NOT NULL DEFAULT 1,
  smsACDtype INT NOT NULL DEFAULT 1,
  signatureEnabled INT NOT NULL DEFAULT 0,
  signature TEXT
);

-- Utilities.checkAndLoginAgents / loadAgentActiveGroups / checkAssignedEmailInteractions4Requeue,
-- Agents.loadLoggedInUsersSettingsFromDatabase. groups = JSON array of objects {"id":<groupId>,...}.
-- No id column: "SELECT id, ... FROM usersfilter JOIN activelogins" must stay unambiguous.
CREATE TABLE activelogins (
  userId BIGINT NOT NULL,
  tenantId BIGINT NOT NULL,
  `groups` TEXT
);

-- Utilities.checkAssignedEmailInteractions4Requeue (start-up)
CREATE TABLE logins (
  userId BIGINT NOT NULL,
  loginTime BIGINT NOT NULL DEFAULT 0
);

-- InteractionSearch.getMyItems (login, set settings), Agents.track*EmailInteractions
-- (login, logout), ChatSessionsManager, wallboard totals, checkAssignedEmailInteractions4Requeue.
-- Column names unqualified in those queries (url, title, mediatype, startTime, ...) must exist in
-- no other joined table. The columns stand in the order of SocialItem.getLine, which
-- DirectFacebookThread loads by LOAD DATA LOCAL INFILE (by position).
CREATE TABLE socialitems (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  profileId BIGINT,
  socialItemId VARCHAR(255),
  url VARCHAR(1024),
  title VARCHAR(1024),
  publicationId VARCHAR(255),
  authorAccount VARCHAR(255),
  datePublished BIGINT NOT NULL DEFAULT 0,
  mediatype INT NOT NULL DEFAULT 0,
  author VARCHAR(255),
  -- Interaction.saveItem (new chat), DispositionHandler.setDisposition (chat ends)
  influenceScore DOUBLE,
  relevancy BIGINT NOT NULL DEFAULT 0,
  startTime BIGINT NOT NULL DEFAULT 0,
  workedById BIGINT,
  dispositionId BIGINT NOT NULL DEFAULT 0,
  wasResponded INT NOT NULL DEFAULT 0,
  resDate BIGINT,  -- NULL until the chat ends (Interaction.saveItem writes NULL)
  gotAuthor INT,
  NLUTask INT NOT NULL DEFAULT 0,
  NLUTime BIGINT NOT NULL DEFAULT 0,
  rulesTask INT NOT NULL DEFAULT 0,
  rulesTime BIGINT NOT NULL DEFAULT 0,
  NBATask INT NOT NULL DEFAULT 0,
  NBATime BIGINT NOT NULL DEFAULT 0,
  assignedTime BIGINT NOT NULL DEFAULT 0,
  source VARCHAR(64),
  authorId VARCHAR(64),
  sentiment DOUBLE,
  dispositionTime BIGINT NOT NULL DEFAULT 0,  -- InteractionSearch.getItemAlone (transfer to group)
  personId VARCHAR(64),
  topicThreadId VARCHAR(64) NOT NULL DEFAULT '1000',
  lastDispositionId BIGINT,
  lang VARCHAR(16),
  linkURL VARCHAR(1024),
  linkCaption VARCHAR(1024),
  iconURL VARCHAR(1024),
  likeCount BIGINT NOT NULL DEFAULT 0,
  pictureURL VARCHAR(1024),
  description TEXT,
  place VARCHAR(255),
  videoURL VARCHAR(1024),
  parentId VARCHAR(64),
  retweet INT,
  favorite INT,
  contentid VARCHAR(255),
  groupId BIGINT,
  previewChat INT NOT NULL DEFAULT 0,
  previewEngaged INT NOT NULL DEFAULT 0,
  analyticsProvider INT NOT NULL DEFAULT 0,
  submediaType INT NOT NULL DEFAULT 0,
  initialVideo INT NOT NULL DEFAULT 0,
  previewOffer INT NOT NULL DEFAULT 0,
  decisionTime BIGINT NOT NULL DEFAULT 0  -- Five9DataManager VCC report
);

-- InteractionSearch initialQuery (LEFT JOIN)
-- columns in the order of SocialItem.getItemDataLine (loaded as socialitems is)
CREATE TABLE socialitemsdata (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  -- Interaction.saveItem (new chat)
  tenantId BIGINT,
  socialitemid VARCHAR(255),
  profileid BIGINT,
  creationtime BIGINT NOT NULL DEFAULT 0,
  fullData MEDIUMTEXT,
  replydata TEXT,
  telligentKnowledged CHAR(1),
  telligentContainerId VARCHAR(255)
);

-- InteractionSearch initialQuery (LEFT JOIN), wallboard totals
CREATE TABLE socialitemstags (
  socialitemId VARCHAR(64) NOT NULL PRIMARY KEY,
  manualSentiment INT,
  sentimentScore DOUBLE,
  manualSpam INT,
  spamScore DOUBLE,
  manualIssue BIGINT,
  autoIssue BIGINT NOT NULL DEFAULT 0,
  autoTopic BIGINT NOT NULL DEFAULT 0
);

-- Agents.track*EmailInteractions, checkAssignedEmailInteractions4Requeue, InteractionSearch.getReplyData (get items),
-- InteractionReply.interactionReply (replies 1120, 1122)
CREATE TABLE socialitemsreplies (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  parentId VARCHAR(64) NOT NULL,
  tenantId BIGINT NOT NULL,
  replyTime BIGINT NOT NULL DEFAULT 0,
  title VARCHAR(1024),
  replyText MEDIUMTEXT,
  toAddresses TEXT,
  ccAddresses TEXT,
  profileId BIGINT,  -- InteractionSearch.getReplyData (the items a transfer looks up)
  userId BIGINT,
  bccAddresses TEXT
);

-- InteractionSearch initialQuery, wallboard totals, DirectFacebookThread and
-- TwitterDirectMsgThread first passes
CREATE TABLE profiles (
  id BIGINT NOT NULL PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  groupId BIGINT,
  deletiontime BIGINT NOT NULL DEFAULT 0,
  twitterAccesstoken VARCHAR(255),
  twitterAccessTokenSecrect VARCHAR(255),
  name VARCHAR(255),
  five9ProfileId BIGINT NOT NULL DEFAULT 0,
  customSource VARCHAR(64),
  enableTwitter INT NOT NULL DEFAULT 0,
  loadSocialIn90 INT NOT NULL DEFAULT 0,
  ASenable INT NOT NULL DEFAULT 0,
  AShistoricalAgeForAgentMatchInDays INT NOT NULL DEFAULT 0,
  fanpageEnabled INT NOT NULL DEFAULT 0,
  facebookAccesstoken VARCHAR(512),
  fbHandleName VARCHAR(255),
  fbUserId VARCHAR(64),
  fbLastCheck BIGINT NOT NULL DEFAULT 0,
  fbLastComment BIGINT NOT NULL DEFAULT 0,
  fbLastDirectMessage BIGINT NOT NULL DEFAULT 0,
  fbFanPageAccessToken VARCHAR(512),
  facebookDirectMessages INT NOT NULL DEFAULT 0,
  facebookFanPageDirectMessages INT NOT NULL DEFAULT 0,
  facebookDirectMessagesLastMsgTime BIGINT NOT NULL DEFAULT 0
);

-- InteractionSearch initialQuery: "LEFT JOIN facebookattachments force index (primary)" needs the
-- primary key.
CREATE TABLE facebookattachments (
  Id VARCHAR(64) NOT NULL PRIMARY KEY,
  attachments TEXT
);

-- InteractionSearch initialQuery (LEFT JOIN topics on topics.topicId = socialitems.topicThreadId),
-- TopicManager (the default topic of a reply saved to the history: 1120, 1122)
CREATE TABLE topics (
  topicId VARCHAR(64) NOT NULL PRIMARY KEY,
  topicName VARCHAR(255),
  tenantId BIGINT,
  creationTime BIGINT NOT NULL DEFAULT 0,
  deletionTime BIGINT NOT NULL DEFAULT 0,
  modificationTime BIGINT NOT NULL DEFAULT 0
);

-- InteractionSearch initialQuery, ChatSessionsManager.loadMapOfUserConferencesFromDB, HandleChatMessages.updateChatSpecificData (chat accept)
-- HandleChatMessages.updateChatSpecificData (ACD assign of a chat): tenantId
CREATE TABLE chatitems (
  Id VARCHAR(64) NOT NULL PRIMARY KEY,
  wasTerminated INT NOT NULL DEFAULT 0,
  usernames TEXT,
  tenantId BIGINT  -- HandleChatMessages.insertChatSpecificData (new chat)
);

-- InteractionSearch initialQuery, Agents.track*EmailInteractions, checkAssignedEmailInteractions4Requeue
CREATE TABLE dispositions (
  id BIGINT NOT NULL PRIMARY KEY,
  tenantId BIGINT NOT NULL DEFAULT -1,
  disposition VARCHAR(255),
  isClose INT NOT NULL DEFAULT 0,
  isDeleted INT NOT NULL DEFAULT 0
);

-- InteractionSearch initialQuery, Agents.track*EmailInteractions, checkAssignedEmailInteractions4Requeue,
-- MailOptions (every item InteractionSearch reads, the social offers 19506 too: tenantId)
CREATE TABLE mailaccounts (
  profileId BIGINT NOT NULL PRIMARY KEY,
  tenantId BIGINT,  -- MailOptions (InteractionSearch.getItem of an email)
  replyEmailAddress VARCHAR(255),
  enableAutoPushback INT NOT NULL DEFAULT 0,
  autoPushbackInterval INT NOT NULL DEFAULT 0,
  autoPushback4LoggedinUsers INT NOT NULL DEFAULT 0,
  id VARCHAR(64),
  accountType INT NOT NULL DEFAULT 0,
  host VARCHAR(1024),
  username VARCHAR(255),
  password VARCHAR(255),
  smtpHost VARCHAR(255),
  smtpPort INT NOT NULL DEFAULT 0,
  smtpusername VARCHAR(255),
  smtppassword VARCHAR(255),
  timeout BIGINT NOT NULL DEFAULT 0,
  connectiontimeout BIGINT NOT NULL DEFAULT 0,
  smtpOutbound INT NOT NULL DEFAULT 0,
  emailAddressOutbound VARCHAR(255),
  deletionTime BIGINT NOT NULL DEFAULT 0,
  lastCheck BIGINT NOT NULL DEFAULT 0  -- AVAUtils.checkEmailProfiles (the accounts read at least once)
);

-- InteractionSearch initialQuery (LEFT JOIN contacts on personid)
CREATE TABLE contacts (
  personId VARCHAR(64) NOT NULL,
  five9domainId BIGINT NOT NULL,
  five9Id BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (personId, five9domainId)
);

-- Agents.statusHistory: one row per status change (login -> 1, change status -> statusId,
-- logout -> -1020)
CREATE TABLE agentstatushistory (
  tenantId BIGINT NOT NULL,
  userId BIGINT NOT NULL,
  statusId BIGINT NOT NULL,
  creationTime BIGINT NOT NULL
);

-- ChatSessionsManager.loadMapOfUserConferencesFromDB (set settings -> refreshAgentItems).
-- The name is mixed case in the SQL; MariaDB on Linux matches table names case-sensitively.
CREATE TABLE itemsConferences (
  interactionId VARCHAR(64) NOT NULL,
  userId BIGINT NOT NULL,
  tenantId BIGINT NOT NULL,
  assignedTime BIGINT NOT NULL DEFAULT 0  -- ChatSessionsManager.addSessionToUser (18008)
);

CREATE TABLE author (
  id VARCHAR(64) NOT NULL,
  personId VARCHAR(64) NOT NULL,
  tenantId BIGINT NOT NULL,
  name VARCHAR(255),
  firstName VARCHAR(255),
  lastName VARCHAR(255),
  email VARCHAR(255),
  PRIMARY KEY (tenantId, id)
);

CREATE TABLE authoraccounts (
  id VARCHAR(64) NOT NULL,
  personId VARCHAR(64) NOT NULL,
  tenantId BIGINT NOT NULL,
  type VARCHAR(32) NOT NULL,
  user VARCHAR(255),
  fullname VARCHAR(255),
  imageURL VARCHAR(1024),
  profileURL VARCHAR(1024),
  relation INT NOT NULL DEFAULT 0,
  PRIMARY KEY (tenantId, id, type)
);

CREATE TABLE contactfields (
  tenantId BIGINT NOT NULL,
  domainId VARCHAR(64) NOT NULL,
  name VARCHAR(128) NOT NULL,
  fieldId VARCHAR(64),
  isEmail TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (tenantId, domainId, name)
);

CREATE TABLE slahours (
  tenantId BIGINT NOT NULL,
  weekday TINYINT NOT NULL,
  startMinute SMALLINT NOT NULL,
  endMinute SMALLINT NOT NULL
);

CREATE TABLE usernotifications (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  userId BIGINT NOT NULL,
  message TEXT,
  expirationTime BIGINT NOT NULL,
  notified TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE serviceendpoints (
  tenantId BIGINT NOT NULL,
  serviceName VARCHAR(64) NOT NULL,
  location VARCHAR(64),
  url VARCHAR(1024) NOT NULL
);

-- InteractionTranfer.saveTransfer / getTotalTransfers (transfer to agent and to group; toUser, toGroup):
-- the INSERT has no column list, so the columns stay in this order.
CREATE TABLE itemstransferences (
  tenantId BIGINT NOT NULL,
  profileId BIGINT NOT NULL,
  interactionId VARCHAR(64) NOT NULL,
  mediatype INT NOT NULL,
  groupId BIGINT NOT NULL,
  fromUser BIGINT NOT NULL,
  toUser BIGINT NOT NULL,
  toGroup BIGINT NOT NULL,
  transferTime BIGINT NOT NULL
);

-- Tenants.getItemAttributes, from InteractionSearch.completeSearch / getItem on every item looked up (get items 1100,
-- transfers, 18008, the ACD jobs, the interaction-service events, IntrxSvc new chat, the social offers 19506).
-- completeSearch reads each item's attributes, rules (tags), next actions and clusters; MailOptions and
-- ProfileOptions read the profile's mail/chat options.
CREATE TABLE itemsAttributes (
  itemId VARCHAR(64) NOT NULL,
  attributeId BIGINT NOT NULL,
  attributeValue TEXT
);

-- ProfileOptions (LEFT JOIN chatprofiles ON chatprofiles.id = profiles.id): a chat profile's wait, welcome and
-- terminate texts, idle requeue, dynamic wait time and preview contact edit (web chat, transfers, ACD assign, closed
-- or ended interactions, the new social items 1124 to 1127); IvrProfileManager (ivrEnabled);
-- ChatProfileUtil.getTranscriptProfileInfo (transcript mail)
CREATE TABLE chatprofiles (
  id BIGINT NOT NULL PRIMARY KEY,
  waitMessage TEXT,
  dynamicWaitMessage TEXT,
  terminateMessage TEXT,
  welcomeMessage TEXT,
  enableChatRequeue INT NOT NULL DEFAULT 0,
  chatRequeueIdleTime INT NOT NULL DEFAULT 0,
  previewContactEditAllowed INT NOT NULL DEFAULT 0,
  ivrEnabled INT NOT NULL DEFAULT 0,
  sendChatToCustomer INT NOT NULL DEFAULT 0,
  sendChatEmailAddresses VARCHAR(1024)
);

-- InteractionSearch.getRules, from completeSearch / getItem on every item looked up (login, transfers, 18008,
-- chat requeue, IntrxSvc new chat, the ACD jobs, the social offers 19506)
CREATE TABLE automatedrules (
  itemId VARCHAR(64) NOT NULL,
  priority INT,
  posttag TEXT
);

-- InteractionSearch.getNextBestActions, from completeSearch / getItem on every item looked up (the
-- interaction-service events and the social offers 19506 too)
CREATE TABLE agentnextaction (
  itemId VARCHAR(64) NOT NULL,
  action TEXT
);

-- AgentSettings.checkAndInserFirstResponse (the agent's first chat message, 18001), AgentSettings.insertResponseTime
-- (a chat's first response, closed chats, InteractionReply: the first reply to an item, 1120, 1122),
-- Five9DataManager VCC report (first response time)
CREATE TABLE firstresponse (
  id VARCHAR(64) NOT NULL,
  tenantId BIGINT NOT NULL,
  replyTime BIGINT,
  userId BIGINT,
  profileId BIGINT
);

-- AgentSettings.setDisposition (17003 on a preview chat not engaged)
-- AgentSettings.setDispositionHistory: one row per disposition an agent sets (also from the interaction service)
CREATE TABLE itemsdispositions (
  id VARCHAR(64) NOT NULL,
  tenantId BIGINT NOT NULL,
  dispositionId BIGINT,
  userId BIGINT,
  updateTime BIGINT
);

-- Utilities.saveItemRequeue (50000: an email's pushback or a chat's idle requeue timer ran out)
CREATE TABLE itemrequeue (
  tenantId BIGINT NOT NULL,
  itemId VARCHAR(64) NOT NULL,
  userId BIGINT,
  groupId BIGINT,
  mediaType INT,
  profileId BIGINT,
  creationTime BIGINT NOT NULL
);

-- InteractionSearch.getTelligentKnowledgeBase (on every item looked up)
CREATE TABLE telligentknowledgeitems (
  parentsococareid VARCHAR(64) NOT NULL,
  title VARCHAR(1024),
  insiteitemurl VARCHAR(1024),
  contenttype VARCHAR(64),
  active INT NOT NULL DEFAULT 1,
  priority INT NOT NULL DEFAULT 0
);

-- TopicManager.getClusterName (the topic's name)
CREATE TABLE clusters (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255)
);

-- Five9DataManager VCC report (proactive chat offer number)
CREATE TABLE chatwebhistory (
  socialItemId VARCHAR(64) NOT NULL,
  offerNumber INT NOT NULL DEFAULT 0
);

CREATE TABLE detectedclusters (
  id BIGINT NOT NULL PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  topPhrases TEXT,
  clusterName VARCHAR(255)
);

-- FacebookAccount.getRealtimeComments (DirectFacebookThread): the comments the page's real-time
-- updates named, read while status = 0
CREATE TABLE fbrealtimeupdates (
  commentId VARCHAR(255) NOT NULL,
  fbUserId VARCHAR(64),
  status INT NOT NULL DEFAULT 0
);
