20261201
autorun.inf=Win32/AutoRun
RECYCLER/autorun.exe=Win32/AutoRun.Agent
Others/sms.jar=J2ME/SMSSend
