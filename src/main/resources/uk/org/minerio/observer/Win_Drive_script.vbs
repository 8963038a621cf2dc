' Prints, for each CD/DVD drive, its name line then its SCSI address line (bus,target,lun).
Set wmi = GetObject("winmgmts:\\.\root\cimv2")
For Each drive In wmi.ExecQuery("Select * From Win32_CDROMDrive")
    WScript.Echo drive.Drive & " " & drive.Caption
    WScript.Echo drive.SCSIBus & "," & drive.SCSITargetId & "," & drive.SCSILogicalUnit
Next
